/*
 * Bundles a score with a ranges array and two ResultPoints that share y = mostirf1, at x =
 * mostirf0 and x = mostirf2. equals and hashCode use only the score, so matches with different
 * ranges or points but the same score count as equal.
 */
package app.detect2;

import com.google.zxing.ResultPoint;

/**
 * A matched pattern value with its ranges and the two end points on its row.
 */
public final class PatternMatch {

    private final int score;
    private final int[] ranges;
    private final ResultPoint[] points;

    PatternMatch(int score, int[] ranges, int mostirf0, int mostirf2, int mostirf1) {
        this.score = score;
        // ranges is stored and returned as the same reference.
        this.ranges = ranges;
        this.points = new ResultPoint[]{new ResultPoint(mostirf0, mostirf1), new ResultPoint(mostirf2, mostirf1)};
    }

    public ResultPoint[] getPoints() {
        return this.points;
    }

    public int[] getRanges() {
        return this.ranges;
    }

    public int getScore() {
        return this.score;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PatternMatch)) {
            return false;
        }
        PatternMatch that = (PatternMatch) other;
        return score == that.score;
    }

    @Override
    public int hashCode() {
        return score;
    }

}
