/*
 * Holds a calendar date as plain year, month and day integers and counts days between two such
 * dates without a Calendar. daysBetween orders the dates with isBefore, copies the earlier one
 * through clone and walks it forward a month at a time using DateUtils.daysInMonth until it
 * reaches the later one. sameAs and equals compare all three fields.
 */
package util;

public class DateParts {
    /**
     * month is 1-based as filled by DateUtils.toParts; daysBetween sets day to 0 on its working
     * copy to mean the point before the 1st of the month.
     */
    public int day;
    public int month;
    public int year;

    public DateParts() {
        year = 0;
        month = 0;
        day = 0;
    }

    public DateParts(int y, int m, int d) {
        year = y;
        month = m;
        day = d;
    }

    /**
     * The sign is -1 when from is earlier and +1 when it is later, so from 2024-01-30 to
     * 2024-03-02 gives -32 and the swapped call 32. Only the clone is advanced; the arguments keep
     * their values.
     */
    public static int daysBetween(DateParts from, DateParts to) {
        int sign;
        if (sameAs(from, to)) {
            return 0;
        }
        if (from.isBefore(to)) {
            sign = -1;
        } else if (to.isBefore(from)) {
            DateParts mirror = to;
            to = from;
            from = mirror;
            sign = 1;
        } else {
            return 0;
        }
        DateParts cursor = (DateParts) from.clone();
        int dayCount = 0;
        while (cursor.isBefore(to)) {
            int cYear = cursor.year;
            // Earlier month still left: add the rest of this month and move on. From 2024-01-30
            // this adds 31 - 30 = 1, then 29 for leap February, and the final branch adds 2 in
            // March, giving 32.
            if (cYear < to.year || cursor.month < to.month) {
                int daysInMonth = DateUtils.daysInMonth(cursor.month, cYear);
                int cDay = cursor.day;
                if (cDay > 0) {
                    dayCount += daysInMonth - cDay;
                    // Day 0 makes later months count in full and makes the final branch add to.day
                    // entirely.
                    cursor.day = 0;
                } else {
                    dayCount += daysInMonth;
                }
                int i = cursor.month + 1;
                cursor.month = i;
                if (i > 12) {
                    cursor.month = 1;
                    cursor.year++;
                }
            } else {
                // Same year and month as to: closing the day gap makes cursor equal to to and ends
                // the loop.
                int diffDay = to.day - cursor.day;
                dayCount += diffDay;
                cursor.day += diffDay;
            }
        }
        return dayCount * sign;
    }

    @Override
    public Object clone() {
        return new DateParts(this.year, this.month, this.day);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DateParts && sameAs(this, (DateParts) obj);
    }

    /**
     * Orders by year, then month, then day; equal dates are not before each other.
     */
    public boolean isBefore(DateParts other) {
        int thisYear = this.year;
        int otherYear = other.year;
        if (thisYear < otherYear) {
            return true;
        }
        if (thisYear > otherYear) {
            return false;
        }
        int thisMonth = this.month;
        int otherMonth = other.month;
        if (thisMonth < otherMonth) {
            return true;
        }
        if (thisMonth > otherMonth) {
            return false;
        }
        return this.day < other.day;
    }

    public static boolean sameAs(DateParts first, DateParts second) {
        return first.year == second.year && first.month == second.month && first.day == second.day;
    }
}
