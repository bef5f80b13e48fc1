/*
 * Places containers into stacked horizontal bands. Each Column starts at a row and takes
 * containers left to right until the next one would pass maxWidth, and it grows as tall as its
 * tallest container. When a container does not fit, a new band opens just below the last one if
 * the container fits within maxHeight. layout() must run first, since it resets the band list and
 * bounds. canFit() picks a position, may append a band while doing so, and caches its answer by
 * container path. computeRect() reuses that answer, clears the cache and commits the container
 * into the last band.
 */
package app.collection;

import android.graphics.Rect;

import com.obsavio.android.container.WireContainer;

import java.util.ArrayList;
import java.util.List;

public class ColumnFillAlgorithm extends PageLayout
{
    //----------------------------------------------------
    private String lastPath;
    /**
     * With lastPath, caches the last canFit() answer: the path it was asked about and the rect
     * found, or null when the container did not fit.
     */
    private Rect   lastRect;

    private int    maxHeight;
    private int    maxWidth;
    /**
     * Null until layout() runs, which is what isComplete() reports; the last entry is the band new
     * containers go into.
     */
    private List<Column> columns;

    //----------------------------------------------------
    @Override
    public boolean isComplete()
    {
        return columns != null;
    }

    //----------------------------------------------------
    @Override
    public void layout(int maxHeight, int maxWidth)
    {
        // Calling layout() again discards every band and starts over from row 0.
        this.columns = new ArrayList<Column>();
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

        // placeInColumns() can append a band, so the cache keeps a repeat call for the same path
        // from appending another one.
        Rect r = placeInColumns(container);
        lastPath = container.getPath();
        lastRect = r;

        return r != null;
    }

    //----------------------------------------------------
    @Override
    public Rect computeRect(WireContainer container)
    {
        // Normally served from the cache filled by a preceding canFit() for the same container;
        // when the container does not fit, nothing is committed.
        if (!canFit(container))
            return null;

        // Cleared because place() below changes the band's width, so a cached rect would be stale
        // for the next container.
        lastPath = null;
        lastRect = null;

        Column lastCol = lastColumn();
        if (lastCol == null)
            throw new RuntimeException("Last row was null - this is a programmer error.");

        // The band chosen by canFit() is the last one and its width has not changed since, so
        // place() recomputes the same rect that canFit() found.
        return lastCol.place(container);
    }

    //----------------------------------------------------
    private Rect placeInColumns(WireContainer container)
    {
        // Look at the column most recently added.
        Column lastColumn = lastColumn();
        // The first band is appended even when rectFor() returns null because the container is too
        // tall, so later calls start from it.
        if (lastColumn == null)
        {
            // Put it at 0, 0.
            lastColumn = new Column(0);
            Rect r = lastColumn.rectFor(container);
            columns.add(lastColumn);
            return r;
        }

        // See if we can fit into this column.
        Rect position = lastColumn.rectFor(container);
        // Null means the container is too tall for this band or too wide for the space left in it;
        // a new band is then tried below, accepted only under the strict comparison in the example
        // further down.
        if (position != null)
            return position;

        // We can't fit into this column horizontally, so see if we can add another column.
        if (lastColumn.endRow + container.getLayoutParams().height < maxHeight)
        {
            // Can fit into another col.
            Column newColumn = new Column(lastColumn.endRow + 1);
            // The new column starts one row past the last column's inclusive endRow. For example,
            // endRow 99, height 50 and maxHeight 150 pass 99 + 50 < 150 and give a rect over rows
            // 100..149.
            Rect newRect = newColumn.rectFor(container);
            columns.add(newColumn);
            return newRect;
        }

        // No band is added when the container fits neither beside nor below the last band.
        return null;
    }

    //----------------------------------------------------
    private Column lastColumn()
    {
        return columns.isEmpty() ? null : columns.get(columns.size() - 1);
    }

    //----------------------------------------------------
    private class Column
    {
        final List<Placement> placements = new ArrayList<Placement>();
        final int startRow;
        /**
         * Inclusive last row covered by the band, startRow + height - 1 once something is placed.
         */
        int endRow;

        /**
         * width is the sum of placed widths and so also the x of the next container; height is
         * that of the tallest placed container.
         */
        int width;
        int height;

        //----------------------------------------------------
        public Column(int startRow)
        {
            this.startRow = startRow;
            // An empty band covers no rows, so a band opened below it starts at the same startRow.
            this.endRow = startRow - 1;
        }

        //----------------------------------------------------
        Rect place(WireContainer container)
        {
            // For example, with startRow 100 and nothing placed, a 60x50 container gets
            // (0,100,59,149), leaving width 60, height 50 and endRow 149; a 40x30 one next gets
            // (60,100,99,129), width becomes 100 and height stays 50.
            Rect r = rectFor(container);
            if (r == null)
                return null;

            width += container.getLayoutParams().width;
            height = Math.max(height, container.getLayoutParams().height);
            endRow = startRow + height - 1;

            placements.add(new Placement(container, r));
            return r;
        }

        //----------------------------------------------------
        boolean canFit(WireContainer container)
        {
            // Too high?
            if (startRow + container.getLayoutParams().height > maxHeight)
                return false;

            // Any space horizontally?
            return placements.isEmpty() || width + container.getLayoutParams().width <= maxWidth;
        }

        //----------------------------------------------------
        Rect rectFor(WireContainer container)
        {
            // canFit() rejects a container whose bottom would pass maxHeight, and lets the first
            // container of a band through whatever its width; later ones need the current width
            // plus their own to stay within maxWidth.
            if (!canFit(container))
                return null;

            // Right and bottom are inclusive, so a w by h container covers exactly w columns and h
            // rows.
            return new Rect(this.width,
                            startRow,
                            this.width + container.getLayoutParams().width - 1,
                            startRow + container.getLayoutParams().height - 1);
        }
    }

    //----------------------------------------------------
    @Override
    public int getWidth()
    {
        // 0 before layout() or while no band exists.
        if (columns == null || columns.isEmpty())
            return 0;

        int w = 0;
        // Every band starts at x 0, so the widest band gives the width.
        for (Column column : columns)
            w = Math.max(column.width, w);

        return w;
    }

    //----------------------------------------------------
    @Override
    public int getHeight()
    {
        Column lastColumn = lastColumn();
        // One past the inclusive last row. For a column that canFit() added but nothing was placed
        // into yet, endRow is the row just above that column.
        return lastColumn == null ? 0 : lastColumn.endRow + 1;
    }

    //----------------------------------------------------
    private class Placement
    {
        /**
         * Records a committed container with its rect; the band's canFit() only checks whether any
         * exist.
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
