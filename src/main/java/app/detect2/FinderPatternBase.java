/*
 * Serves as an abstract base for one-dimensional readers: it keeps fixed scratch arrays for run
 * counts and offers static helpers that test and adjust them. Subclasses reach the arrays only
 * through the final getters. Those getters return the same instances each time, so every scan on
 * one reader reuses and overwrites the same buffers. isFinderRatio screens four counts,
 * findMatchingPattern chooses a template, and the two adjust helpers nudge one count by one.
 */
package app.detect2;

import com.google.zxing.NotFoundException;

import com.google.zxing.oned.OneDReader;

public abstract class FinderPatternBase extends OneDReader {
    private final int[] stateCounts;  // See {@link #getStateCounts}.
    private final int[] runLengths;   // See {@link #getRunLengths}.
    private final float[] stateRatios;
    private final float[] stateCenters;
    private final int[] oldCounts;
    private final int[] newCounts;

    protected FinderPatternBase() {
        stateCounts = new int[4];
        // Eight run lengths, so oldCounts and newCounts below get length 8 / 2 = 4.
        runLengths = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        stateRatios = new float[4];
        stateCenters = new float[4];
        oldCounts = new int[runLengths.length / 2];
        newCounts = new int[runLengths.length / 2];
    }

    /**
     * Lowers by one the count whose value is smallest; a tie keeps the lower index, so values
     * {0.3, 0.1, 0.1} decrement counts[1]. Only the first counts.length values are examined.
     */
    protected static void decrementMinimum(int[] counts, float[] values) {
        float min = values[0];
        int idx = 0;
        int size = counts.length;
        for (int i = 1; i < size; i++) {
            float value = values[i];
            if (value < min) {
                idx = i;
                min = value;
            }
        }
        counts[idx] = counts[idx] - 1;
    }

    /**
     * Mirror of decrementMinimum: adds one to the count with the largest value, and a tie again
     * keeps the lower index.
     */
    protected static void incrementMaximum(int[] counts, float[] values) {
        float max = values[0];
        int idx = 0;
        int size = counts.length;
        for (int i = 1; i < size; i++) {
            float value = values[i];
            if (value > max) {
                idx = i;
                max = value;
            }
        }
        counts[idx] = counts[idx] + 1;
    }

    /**
     * @param stateCounts the four run counts just read
     * @return true iff the first two counts make up about 0.79 to 0.89 of the total and the
     * largest count is less than ten times the smallest
     */
    protected static boolean isFinderRatio(int[] stateCounts) {
        int firstTwo = stateCounts[0] + stateCounts[1];
        // The division is float, so an all-zero total gives NaN and both range checks fail.
        // Example {3, 2, 1, 0}: 5 / 6 ≈ 0.83 is in range, but max 3 < min 0 * 10 is false, so it
        // is rejected.
        float ratio = (float) firstTwo / (stateCounts[2] + firstTwo + stateCounts[3]);
        if (ratio >= 0.7916667F && ratio <= 0.89285713F) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int count : stateCounts) {
                if (count > max) {
                    max = count;
                }
                if (count < min) {
                    min = count;
                }
            }
            if (max < min * 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first pattern whose variance from the given counts is small enough.
     */
    protected static int findMatchingPattern(int[] counts, int[][] patterns) throws NotFoundException {
        for (int i = 0; i < patterns.length; i++) {
            // A template is accepted only if no element varies by more than 0.45 and the total
            // variance is under 0.2; the first such template wins, so the order of patterns
            // decides ties.
            if (patternMatchVariance(counts, patterns[i], 0.45F) < 0.2F) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    protected final int[] getRunLengths() {
        return this.runLengths;
    }

    protected final int[] getStateCounts() {
        return this.stateCounts;
    }

    protected final int[] getNewCounts() {
        return newCounts;
    }

    protected final float[] getStateCenters() {
        return stateCenters;
    }

    protected final int[] getOldCounts() {
        return oldCounts;
    }

    protected final float[] getStateRatios() {
        return stateRatios;
    }
}
