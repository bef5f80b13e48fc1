/*
 * Packs containers onto a page by keeping a skyline: a set of column ranges ordered by left
 * column, each with the lowest row filled in it. Each request builds a candidate rect at the
 * cursor with the container's size. Grid.place() then tries, in order, an earlier gap, a spot at
 * the left edge below the content, and finally the candidate's own columns just below whatever is
 * above them. canFit() only asks place(). computeRect() asks place() unless the same candidate was
 * just placed, then markUsed() moves the cursor and merges the rect into the skyline. layout()
 * must run first to create the grid.
 */
package app.collection;

import android.graphics.Rect;
import android.view.ViewGroup;

import app.util2.Logger;

import com.obsavio.android.container.WireContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Generalized gridding algorithm.
 */

public class GridFillAlgorithm extends PageLayout
{
    /**
     * Null until layout() creates it, which is what isComplete() reports.
     */
    private Grid grid;
    private Map<WireContainer, Rect> placements = new HashMap<WireContainer, Rect>();

    // Position for the next container, and the most recently requested rectangle with its result.
    private int  cursorX;
    private int  cursorY;
    /**
     * Grid.place() writes both on every call, including calls made from canFit(); computeRect()
     * clears lastRect after committing.
     */
    private Rect lastRect;
    private Rect lastResult;

    //----------------------------------------------------
    @Override
    public boolean isComplete()
    {
        return grid != null;
    }

    //----------------------------------------------------
    @Override
    public void layout(int maxHeight, int maxWidth)
    {
        // A fresh grid starts with one empty range across the full width.
        grid = new Grid(maxWidth, maxHeight);
        lastRect = null;
        lastResult = null;
    }

    //----------------------------------------------------
    @Override
    public boolean canFit(WireContainer container)
    {
        // Without layout params there is no size, so the container is reported as not fitting.
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        if (layoutParams == null)
            return false;

        // Inclusive corners: a 30x20 container at cursor (40, 0) gives (40,0,69,19), so this
        // rect's width() and height() are one less than the container's size, which the placement
        // helpers rely on.
        Rect candidate = new Rect(cursorX,
                                  cursorY,
                                  cursorX + container.getLayoutParams().width - 1,
                                  cursorY + container.getLayoutParams().height - 1);

        // place() only finds a position and records it in lastRect and lastResult; the skyline and
        // cursor stay unchanged until computeRect().
        return grid.place(candidate) != null;
    }

    //----------------------------------------------------
    @Override
    public Rect computeRect(WireContainer container)
    {
        Rect candidate = new Rect(cursorX,
                                  cursorY,
                                  cursorX + container.getLayoutParams().width - 1,
                                  cursorY + container.getLayoutParams().height - 1);

        // Reuse the result of the last identical request.
        Rect result;
        // After canFit() for the same container at the same cursor, this returns the position
        // place() already found without searching again.
        if (candidate.equals(lastRect))
        {
            result = lastResult;
        }
        else
        {
            // Reached when the candidate differs, for instance without a preceding canFit(); a
            // null result here becomes an exception rather than a return value.
            result = grid.place(candidate);
            if (result == null)
            {
                throw new RuntimeException(
                        String.format("Couldn't add this container.  Please check with `canAdd()`: %s.",
                                      container));
            }
        }

        // Commits the position: the cursor advances and the skyline takes the rect's bottom over
        // its columns.
        grid.markUsed(result);

        // Cleared because the skyline just changed, so the next request must be searched afresh.
        lastRect = null;
        return result;
    }

    //----------------------------------------------------
    @Override
    public int getWidth()
    {
        return grid.maxRight + 1;
    }

    //----------------------------------------------------
    @Override
    public int getHeight()
    {
        return grid.maxBottom + 1;
    }

    //----------------------------------------------------
    private class Grid
    {
        /**
         * maxBottom and maxRight are the furthest inclusive row and column committed; maxHeight
         * and maxWidth are the page bounds.
         */
        int maxBottom = 0;
        int maxRight  = 0;
        int maxHeight = 0;
        int maxWidth  = 0;

        /**
         * The skyline. Ranges are compared only by left, so the TreeSet treats two ranges with the
         * same left column as one element.
         */
        final SortedSet<Range> ranges = Collections.synchronizedSortedSet(new TreeSet<Range>());

        //----------------------------------------------------
        Grid(int maxWidth, int maxHeight)
        {
            // Bottom -1 marks columns with nothing in them, so a first rect lands at top 0.
            this.ranges.add(new Range(0, maxWidth - 1, -1));
            // getHeight() reports 0 until something is marked used.
            this.maxBottom = -1;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        //----------------------------------------------------
        Rect place(Rect rect)
        {
            if (null == rect)
                return null;

            // Just in case someone tries to place the same rect twice in a row.
            if (rect.equals(lastRect))
                return lastResult;

            // place() never changes the skyline itself; the strategies below run in order, and the
            // middle one runs only when the candidate's right column reaches maxWidth.
            Logger.infoFormat("FillAlgorithmDefault", "Grid range [start]: %s", grid);
            Logger.infoFormat("FillAlgorithmDefault", "Adding rectangle: %s", rect);

            // Prefer existing gaps.
            Rect result = placeInGaps(rect);

            // It's only below if it doesn't fit in the current row width.
            if (result == null && rect.right >= maxWidth)
                result = placeBelow(rect);

            // Place it to the starting corner.
            if (result == null)
                result = placeAtStart(rect);

            // Null here means no strategy found room within the bounds.
            Logger.infoFormat("FillAlgorithmDefault", "Added at: %s.", result);

            // Recorded so that a repeat request with an equal rect, from here or from
            // computeRect(), reuses this result.
            lastRect = rect;
            lastResult = result;

            return result;
        }

        //----------------------------------------------------
        private Rect placeInGaps(Rect rect)
        {
            // Ranges whose bottom lies above the rectangle's top.
            List<Range> ranges = rangesAtRows(-1, rect.top - 1);

            // Only ranges whose bottom lies at least two rows above the candidate's top are
            // considered; a candidate at top 0 gets none, so the method returns null.
            for (Range range : ranges)
            {
                // Does the range fit within the gap?
                if (range.right - range.left >= rect.width()
                    && range.bottom + rect.height() < cursorY)
                {
                    // Taken when the range spans at least rect.width() columns and the gap ends
                    // above the cursor row. For example, range (0-49: 9) and a 30x20 candidate
                    // (width() 29, height() 19) with cursorY 40: 49 >= 29 and 28 < 40, giving
                    // (0,10,29,29).
                    return new Rect(range.left, range.bottom + 1, range.left + rect.width(), range.bottom + rect.height() + 1);
                }

                // This doesn't fit. Check the current next row ranges.
                boolean canPlace = true;

                // Too wide?
                if (range.left + rect.width() >= maxWidth)
                    canPlace = false;

                // Ranges sharing a column with the rect as it would lie starting at range.left.
                List<Range> nextRanges = rangesInColumns(range.left, range.left + rect.width());
                // Every such range must leave at least rect.height() rows between its bottom and
                // cursorY.
                if (canPlace)
                    for (Range nextRange : nextRanges)
                        if (cursorY - nextRange.bottom < rect.height())
                            canPlace = false;

                if (canPlace)
                {
                    // The rect goes just below the tallest of those ranges.
                    int top = maxBottomBetween(range.left, range.left + rect.width()) + 1;
                    return new Rect(range.left, top, range.left + rect.width(), top + rect.height());
                }
            }

            return null;
        }

        //----------------------------------------------------
        private Rect placeBelow(Rect rect)
        {
            // Sits at the left edge just below the tallest range in the columns it would cover;
            // accepted only if top + height(), its inclusive bottom row, stays below maxHeight.
            int top = maxBottomBetween(0, rect.width()) + 1;
            if (top + rect.height() < maxHeight)
                return new Rect(0, top, rect.width(), top + rect.height());

            return null;
        }

        //----------------------------------------------------
        private Rect placeAtStart(Rect rect)
        {
            // Get the lowest bottom of the ranges that this rect would occupy.
            int top = maxBottomBetween(rect.left, rect.right) + 1;
            // Keeps the candidate's columns and drops it just below what is already there, within
            // both bounds.
            if (top + rect.height() < maxHeight && rect.right < maxWidth)
                return new Rect(rect.left, top, rect.right, top + rect.height());

            return null;
        }

        //----------------------------------------------------
        private List<Range> rangesAtRows(int from, int to)
        {
            // Ranges whose bottom lies from from inclusive up to to exclusive.
            List<Range> result = new ArrayList<Range>();

            // Start the scan.
            for (Range range : ranges)
                if (range.bottom >= from && range.bottom < to)
                    result.add(range);

            return result;
        }

        //----------------------------------------------------
        /**
         * Mark a rectangle as used. Adjust the cursor if necessary.
         *
         * @param rect The rect.
         */
        void markUsed(Rect rect)
        {
            // A rect at the left edge below row 0 starts a new line, so the cursor row moves to
            // its top.
            if (rect.left == 0 && rect.top != 0)
                cursorY = rect.top;
            // The cursor moves just past the rect when the rect starts at the cursor or at the
            // left edge; for example, (0,20,29,39) sets cursorY 20 and cursorX 30.
            if (cursorX == rect.left || rect.left == 0)
                cursorX = rect.right + 1;

            addRange(rect.left, rect.right, rect.bottom);
        }

        //----------------------------------------------------
        List<Range> rangesInColumns(int rectLeft, int rectRight)
        {
            // Inclusive overlap: a range is included when it shares at least one column with
            // rectLeft..rectRight.
            final List<Range> result = new ArrayList<Range>();

            // Start the scan.
            for (Range range : ranges)
                if ((range.right >= rectLeft && range.left <= rectRight) ||
                        (range.left <= rectRight && range.right >= rectLeft))
                    result.add(range);

            return result;
        }

        //----------------------------------------------------
        int minLeft(List<Range> ranges)
        {
            // Integer.MAX_VALUE when the list is empty.
            int min = Integer.MAX_VALUE;

            for (Range range : ranges)
                if (range.left < min)
                    min = range.left;

            return min;
        }

        //----------------------------------------------------
        int maxRightOf(List<Range> ranges)
        {
            // -1 when the list is empty.
            int max = -1;

            for (Range range : ranges)
                if (range.right > max)
                    max = range.right;

            return max;
        }

        //----------------------------------------------------
        int bottomAt(int column)
        {
            // First range in left order containing the column, or 0 when none does.
            for (Range range : ranges)
                if (range.left <= column && range.right >= column)
                    return range.bottom;

            return 0;
        }

        //----------------------------------------------------
        int maxBottomBetween(int left, int right)
        {
            List<Range> ranges = rangesInColumns(left, right);
            // Stays -1 when nothing overlaps, so callers adding 1 get top 0.
            int maxBottom = -1;

            for (Range range : ranges)
                maxBottom = Math.max(range.bottom, maxBottom);

            return maxBottom;
        }

        //----------------------------------------------------
        void removeRanges(List<Range> ranges)
        {
            // TreeSet removal matches by compareTo, so each range is found by its left column.
            for (Range range : ranges)
                this.ranges.remove(range);
        }

        //----------------------------------------------------
        void addRange(int left, int right, int bottom)
        {
            // A right equal to maxWidth still passes this check.
            if (left < 0 || right > maxWidth)
                throw new RuntimeException(
                        String.format("Tried to add an invalid range (%d-%d, %d).", left, right, bottom));

            // Remove existing ranges that overlap.
            List<Range> ranges = rangesInColumns(left, right);
            // min..max is the span of the overlapping ranges; the bottoms at its two ends are read
            // before those ranges are removed.
            int min = minLeft(ranges);
            int max = maxRightOf(ranges);
            int bottomLeft  = bottomAt(min);
            int bottomRight = bottomAt(max);

            // Removed before re-adding, since the TreeSet would refuse a new range with the same
            // left as an old one.
            removeRanges(ranges);

            // Replace the removed ranges by cutting the new one into pieces.
            if (left > min)
                this.ranges.add(new Range(min, left - 1, bottomLeft));

            // The new range takes the given bottom over left..right whatever lay there; for
            // example, on the initial (0-99: -1), addRange(0, 39, 29) leaves (0-39: 29) and
            // (40-99: -1).
            this.ranges.add(new Range(left, right, bottom));

            // The part of the rightmost old range past right keeps that range's bottom.
            if (right < max)
                this.ranges.add(new Range(right + 1, max, bottomRight));

            // Track the furthest extents reached.
            this.maxBottom = Math.max(this.maxBottom, bottom);
            // getWidth() and getHeight() return one past these inclusive extents.
            this.maxRight = Math.max(this.maxRight, right);

            Logger.infoFormat("FillAlgorithmDefault", "New grid range: %s", grid);
        }

        //----------------------------------------------------
        @Override
        public String toString()
        {
            return ranges.toString();
        }
    }

    //----------------------------------------------------
    private class Range implements Comparable
    {
        /**
         * Columns left..right inclusive are filled down to row bottom, where -1 means empty.
         */
        final int left;
        final int right;
        final int bottom;

        //----------------------------------------------------
        Range(int left, int right, int bottom)
        {
            this.left = left;
            this.right = right;
            this.bottom = bottom;
        }

        //----------------------------------------------------
        @Override
        public int compareTo(Object another)
        {
            // A non-Range compares as greater.
            if (!(another instanceof Range))
                return Integer.MAX_VALUE;

            Range range = (Range) another;
            // Ascending by left column.
            return left - range.left;
        }

        @Override
        public String toString()
        {
            return String.format("(%d-%d: %d)", left, right, bottom);
        }
    }
}
