/*
 * Places containers into side-by-side vertical strips. Each Row starts at a column and stacks
 * containers top to bottom until the next one would pass maxHeight, and it grows as wide as its
 * widest container. When a container does not fit, a new strip opens to the right if the container
 * fits within maxWidth. layout() must run first. canFit() may append a strip and caches its answer
 * by container path. computeRect() reuses that answer, clears the cache and commits the container
 * into the last strip.
 */
package app.collection;

import android.graphics.Rect;

import com.obsavio.android.container.WireContainer;

import java.util.ArrayList;
import java.util.List;

public class RowFillAlgorithm extends PageLayout
{
    //----------------------------------------------------
    private String lastPath;
    /**
     * With lastPath, caches the last canFit() answer: the path asked about and the rect found, or
     * null when the container did not fit.
     */
    private Rect   lastRect;

    private int    maxHeight;
    private int    maxWidth;
    /**
     * Null until layout() runs, which isComplete() reports; the last entry receives new
     * containers.
     */
    private List<Row> rows;

    //----------------------------------------------------
    @Override
    public boolean isComplete()
    {
        return rows != null;
    }

    //----------------------------------------------------
    @Override
    public void layout(int maxHeight, int maxWidth)
    {
        this.rows = new ArrayList<Row>();
        this.lastPath = null;
        this.lastRect = null;
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
    }

    //----------------------------------------------------
    @Override
    public boolean canFit(WireContainer container)
    {
        // Avoid repeating heavy calculations.
        if (container.getPath().equals(lastPath))
            return lastRect != null;

        // placeInRows() can append a strip, so the cache keeps a repeat call for the same path
        // from appending another one.
        Rect r = placeInRows(container);
        lastPath = container.getPath();
        lastRect = r;

        return r != null;
    }

    //----------------------------------------------------
    @Override
    public Rect computeRect(WireContainer container)
    {
        if (!canFit(container))
            return null;

        // Cleared because place() below changes the strip's height, so a cached rect would be
        // stale.
        lastPath = null;
        lastRect = null;

        Row lastRow = lastRow();
        if (lastRow == null)
            throw new RuntimeException("Last row was null - this is a programmer error.");

        // The strip chosen by canFit() is the last one and is unchanged since, so place()
        // recomputes the same rect.
        return lastRow.place(container);
    }

    //----------------------------------------------------
    private Rect placeInRows(WireContainer container)
    {
        // Look at the row most recently added.
        Row lastRow = lastRow();
        // The first strip is appended even when rectFor() returns null because the container is
        // too wide.
        if (lastRow == null)
        {
            // Put it at 0, 0.
            lastRow = new Row(0);
            Rect r = lastRow.rectFor(container);
            rows.add(lastRow);
            return r;
        }

        // See if we can fit into this row.
        Rect position = lastRow.rectFor(container);
        // Null means too wide for this strip or too tall for the space left under it. A new strip
        // is then tried just to the right; for example, with endColumn 79, width 70 and maxWidth
        // 200, 80 + 70 <= 200, so the strip starts at column 80.
        if (position != null)
            return position;

        // We can't fit into this row vertically, so see if we can add another row.
        if (lastRow.endColumn + 1 + container.getLayoutParams().width <= maxWidth)
        {
            // Can fit into another row.
            Row newRow = new Row(lastRow.endColumn + 1);
            Rect newRect = newRow.rectFor(container);
            rows.add(newRow);
            return newRect;
        }

        // No strip is added when the container fits neither below nor beside the last one.
        return null;
    }

    //----------------------------------------------------
    private Row lastRow()
    {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    //----------------------------------------------------
    private class Row
    {
        final List<Placement> placements = new ArrayList<Placement>();
        final int startColumn;
        /**
         * Inclusive last column, startColumn + width - 1, set by place(); it starts at 0.
         */
        int endColumn;

        int height;
        /**
         * height is the sum of placed heights and so the top of the next container; width is that
         * of the widest one.
         */
        int width;

        //----------------------------------------------------
        public Row(int startColumn)
        {
            this.startColumn = startColumn;
        }

        //----------------------------------------------------
        Rect place(WireContainer container)
        {
            // For example, at startColumn 80 with nothing placed, a 70x30 container gets
            // (80,0,149,29), leaving height 30, width 70 and endColumn 149.
            Rect r = rectFor(container);
            if (r == null)
                return null;

            width = Math.max(width, container.getLayoutParams().width);
            height += container.getLayoutParams().height;
            endColumn = startColumn + width - 1;

            placements.add(new Placement(container, r));
            return r;
        }

        //----------------------------------------------------
        boolean canFit(WireContainer container)
        {
            // Too wide?
            if (startColumn + container.getLayoutParams().width > maxWidth)
                return false;

            // Any space vertically?
            return placements.isEmpty() || height + container.getLayoutParams().height <= maxHeight;
        }

        //----------------------------------------------------
        Rect rectFor(WireContainer container)
        {
            // canFit() rejects a container whose right edge would pass maxWidth, and lets the
            // first container of a strip through whatever its height.
            if (!canFit(container))
                return null;

            return new Rect(startColumn,
                    this.height,
                    startColumn + container.getLayoutParams().width - 1,
                    this.height + container.getLayoutParams().height - 1);
        }
    }

    //----------------------------------------------------
    @Override
    public int getWidth()
    {
        // One past the inclusive last column of the rows holding content. A row that canFit() added
        // but nothing was placed into yet is skipped.
        int w = 0;
        for (Row row : rows)
            if (!row.placements.isEmpty())
                w = Math.max(w, row.endColumn + 1);

        return w;
    }

    //----------------------------------------------------
    @Override
    public int getHeight()
    {
        // 0 before layout() or while no strip exists.
        if (rows == null || rows.isEmpty())
            return 0;

        int h = 0;
        // Every strip starts at row 0, so the tallest strip gives the height.
        for (Row row : rows)
            h = Math.max(row.height, h);

        return h;
    }

    //----------------------------------------------------
    private class Placement
    {
        /**
         * Records a committed container with its rect; the strip's canFit() only checks whether
         * any exist.
         */
        final WireContainer container;
        final Rect          rect;

        //----------------------------------------------------
        public Placement(WireContainer container, Rect rect)
        {
            this.container = container;
            this.rect = rect;
        }
    }
}
