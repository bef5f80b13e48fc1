/*
 * Finds a black region in a binary image by starting from a small square around a point and
 * pushing each side of the square outward until all four border lines are white, then locating one
 * black pixel near each corner of the resulting box. The constructors fix the starting square and
 * reject it if it does not fit inside the image. detect() grows the box with scanLine(), cuts each
 * corner with diagonals through findEdgePoint(), and passes the four points to expandCorners(). A
 * side reaching the image edge, or a corner with no black pixel, ends in NotFoundException.
 */
package app.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Grows a square from a starting point until its borders are white and returns
 * the four corner points of the region found.
 */
public final class BoundsDetector {

    private final BitMatrix image;
    private final int height;
    private final int width;
    /**
     * Edges of the starting square as inclusive pixel indices; detect() copies them to locals and
     * grows the copies, so repeated calls start from the same square.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;


    public BoundsDetector(BitMatrix image) throws NotFoundException {
        // Starts with a square of half-size 5 at the image centre; for a 100x80 image that is
        // columns 45 to 55 and rows 35 to 45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }


    public BoundsDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        height = image.getHeight();
        width = image.getWidth();
        // Integer division makes an odd initSize act like the next lower even size, e.g. 7 gives
        // halfsize 3 and a span of x-3 to x+3.
        int halfsize = initSize / 2;
        left = x - halfsize;
        right = x + halfsize;
        top = y - halfsize;
        bottom = y + halfsize;
        // A square touching or past any image edge is rejected up front, since detect() scans rows
        // and columns at these bounds.
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }


    /**
     * Returns the fourth, second, third and first arguments in that order, each moved one pixel
     * along both axes, with the direction of each move set by whether the first argument's x lies
     * left of the image's horizontal middle; detect() passes its points as bottom-right,
     * bottom-left, top-right, top-left.
     */
    private ResultPoint[] expandCorners(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft,
            ResultPoint bottomRight) {
        float numer1 = topLeft.getX();
        float denom1 = topLeft.getY();
        float numer2 = topRight.getX();
        float denom2 = topRight.getY();
        float numer3 = bottomLeft.getX();
        float denom3 = bottomLeft.getY();
        float numer4 = bottomRight.getX();
        float denom4 = bottomRight.getY();

        if (numer1 < width / 2.0f) {
            return new ResultPoint[] {new ResultPoint(numer4 - 1, denom4 + 1), new ResultPoint(numer2 + 1, denom2 + 1),
                    new ResultPoint(numer3 - 1, denom3 - 1), new ResultPoint(numer1 + 1, denom1 - 1)};
        } else {
            return new ResultPoint[] {new ResultPoint(numer4 + 1, denom4 + 1), new ResultPoint(numer2 + 1, denom2 - 1),
                    new ResultPoint(numer3 - 1, denom3 + 1), new ResultPoint(numer1 - 1, denom1 - 1)};
        }
    }


    /**
     * Reports whether any pixel is set along one row (horizontal, staticDim is y) or one column
     * (staticDim is x), from minDim to maxDim inclusive.
     */
    private boolean scanLine(int minDim, int maxDim, int staticDim, boolean horizontal) {
        int rev;
        if (horizontal) {
            for (rev = minDim; rev <= maxDim; rev++) {
                if (image.get(rev, staticDim)) {
                    return true;
                }
            }
        } else {
            for (rev = minDim; rev <= maxDim; rev++) {
                if (image.get(staticDim, rev)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Samples pDist pixels from (x1,y1) toward (x2,y2), excluding the end point, and returns the
     * first set one or null. For a diagonal of i=3 ending at bottom 50, the distance 4.24 rounds
     * to 4 and the step is 0.75, so the y samples round to 47, 48, 49, 49.
     */
    private ResultPoint findEdgePoint(float x1, float y1, float x2, float y2) {
        int pDist = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
        float xStep = (x2 - x1) / pDist;
        float yStep = (y2 - y1) / pDist;

        for (int i = 0; i < pDist; i++) {
            int x = MathUtils.round(i * xStep + x1);
            int y = MathUtils.round(i * yStep + y1);
            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }

        }
        return null;
    }


    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean sizeExceeded = false;
        boolean aBlackPointFoundOnBorder = true;
        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;

        // Each pass pushes right, bottom, left and top in that order, each scan using bounds
        // already widened this pass; passes repeat until one finds no black pixel on any border.
        while (aBlackPointFoundOnBorder) {

            aBlackPointFoundOnBorder = false;

            boolean rightBorderNotWhite = true;
            // A side keeps moving out while its line has black pixels, and also while it has never
            // seen one, so it crosses white gaps until it first meets the region. The flag
            // persists across passes, so afterwards a white line stops the side, leaving right on
            // the first all-white column.
            while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
                rightBorderNotWhite = scanLine(top, bottom, right, false);
                if (rightBorderNotWhite) {
                    ++right;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnRight = true;
                } else if (!atLeastOneBlackPointFoundOnRight) {
                    ++right;
                }
            }

            // Reaching the image edge means the region is not enclosed by white, so the search is
            // abandoned and NotFoundException follows.
            if (right >= width) {
                sizeExceeded = true;
                break;
            }

            boolean bottomBorderNotWhite = true;
            while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
                bottomBorderNotWhite = scanLine(left, right, bottom, true);
                if (bottomBorderNotWhite) {
                    ++bottom;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnBottom = true;
                } else if (!atLeastOneBlackPointFoundOnBottom) {
                    ++bottom;
                }
            }

            if (bottom >= height) {
                sizeExceeded = true;
                break;
            }

            boolean leftBorderNotWhite = true;
            while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotWhite = scanLine(top, bottom, left, false);
                if (leftBorderNotWhite) {
                    --left;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnLeft = true;
                } else if (!atLeastOneBlackPointFoundOnLeft) {
                    --left;
                }
            }

            if (left < 0) {
                sizeExceeded = true;
                break;
            }

            boolean topBorderNotWhite = true;
            while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
                topBorderNotWhite = scanLine(left, right, top, true);
                if (topBorderNotWhite) {
                    --top;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                } else if (!atLeastOneBlackPointFoundOnTop) {
                    --top;
                }
            }

            if (top < 0) {
                sizeExceeded = true;
                break;
            }
        }

        if (!sizeExceeded) {
            // Width of the final box, bounding the length of the corner diagonals.
            int maxSize = right - left;

            ResultPoint z = null;
            // Diagonals of growing length i cut off the bottom-left corner, from (left, bottom-i)
            // to (left+i, bottom), until one hits a set pixel; the next three loops do the same at
            // the top-left, top-right and bottom-right corners.
            for (int i = 1; z == null && i < maxSize; i++) {
                z = findEdgePoint(left, bottom - i, left + i, bottom);
            }

            if (z == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint t = null;
            for (int i = 1; t == null && i < maxSize; i++) {
                t = findEdgePoint(left, top + i, left + i, top);
            }

            if (t == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint x = null;
            for (int i = 1; x == null && i < maxSize; i++) {
                x = findEdgePoint(right, top + i, right - i, top);
            }

            if (x == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint y = null;
            for (int i = 1; y == null && i < maxSize; i++) {
                y = findEdgePoint(right, bottom - i, right - i, bottom);
            }

            if (y == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            return expandCorners(y, z, x, t);

        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
