/*
 * Static date helpers built on java.util.Calendar in the default time zone, with 1-based months
 * throughout. Many methods go through toParts, which splits a Date into a DateParts, and back
 * through toDate and makeDate, which rebuild a midnight Date with a lenient Calendar that rolls
 * over out-of-range fields. parseDate first rewrites its pattern with normalizeFormat, and
 * daysBetweenDates leaves the counting to DateParts.daysBetween. today and startOfCurrentDay shift
 * instants by the zone offset through toUtc.
 */
package util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
    // Adds the given number of years.
    public static Date addYears(Date dt, int n) {
        // Only the year changes and toDate drops the time of day; 2024-02-29 plus 1 gives
        // 2025-02-29, which the lenient Calendar in makeDate turns into 2025-03-01.
        DateParts parts = toParts(dt);
        parts.year += n;
        return toDate(parts);
    }

    // Adds the given number of days.
    public static Date addDays(Date dt, int n) {
        DateParts DateParts = toParts(dt);
        int maxDay = daysInMonth(DateParts.month, DateParts.year);
        int dayDelta = maxDay - DateParts.day;
        // dayDelta is the days left in the current month, and n within it stays in this month. A
        // negative n always lands here, leaving a day of 0 or below that makeDate rolls back:
        // 2023-03-03 with n = -5 gives day -2, which becomes Feb 26.
        if (n <= dayDelta) {
            DateParts.day += n;
        } else {
            // Otherwise move past the current month and use up daysLeft one month at a time. For
            // 2023-01-30 plus 5, dayDelta is 1, daysLeft is 4 and February's 28 days cover it,
            // giving Feb 4.
            DateParts.month++;
            int daysLeft = n - dayDelta;
            while (daysLeft > 0) {
                // The wrap to January must come before daysInMonth, which returns 0 for month 13.
                if (DateParts.month > 12) {
                    DateParts.month = 1;
                    DateParts.year++;
                }
                int newDays = daysInMonth(DateParts.month, DateParts.year);
                if (newDays >= daysLeft) {
                    DateParts.day = daysLeft;
                    daysLeft = 0;
                } else {
                    daysLeft -= newDays;
                    DateParts.month++;
                }
            }
        }
        return toDate(DateParts);
    }

    public static int compareDates(Date dt1, Date dt2) {
        // Compares year-month-day strings with month and day padded by padLeft to width 2 with
        // '0'; the text order matches date order when both years have the same number of digits.
        // Only the sign of the String.compareTo result carries meaning.
        return (getYearText(dt1) + "" + StringUtils.padLeft(String.valueOf(getMonth(dt1)), 2, '0') + StringUtils.padLeft(String.valueOf(getDayOfMonth(dt1)), 2, '0')).compareTo(getYearText(dt2) + "" + StringUtils.padLeft(String.valueOf(getMonth(dt2)), 2, '0') + StringUtils.padLeft(String.valueOf(getDayOfMonth(dt2)), 2, '0'));
    }

    /**
     * The month is 1-based. Any month outside 1 to 12 yields 0.
     */
    public static int daysInMonth(int month, int year) {
        switch (month) {
            case 2:
                // February follows isLeapYear, so 2000 gives 29 and 1900 gives 28.
                return isLeapYear(year) ? 29 : 28;
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 0;
        }
    }

    public static int daysBetweenDates(Date dt1, Date dt2) {
        // Both dates are reduced to calendar days first, so time of day is ignored; an earlier dt1
        // gives a negative count.
        return DateParts.daysBetween(toParts(dt1), toParts(dt2));
    }

    public static String formatDate(Date dt, String pattern) {
        return new app.core2.DateFormatter().formatWithPattern(dt, pattern);
    }

    public static String formatNow() {
        return new app.core2.DateFormatter().formatWithPattern(new Date(), "MM/dd/yyyy HH:mm:ss:SSS");
    }

    public static int getDayOfMonth(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        return instance.get(Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfWeek(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        // 1 is Sunday through 7 is Saturday.
        return instance.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfYear(Date dt) {
        DateParts parts = toParts(dt);
        int total = 0;
        // Sums the lengths of the months before parts.month and adds the day; for 1 March 2024
        // that is 31 + 29 + 1 = 61.
        for (int i = 1; i < parts.month; i++) {
            total += daysInMonth(i, parts.year);
        }
        return total + parts.day;
    }

    public static boolean isInLeapYear(Date dt) {
        return isLeapYear(getYear(dt));
    }

    public static boolean isLeapYear(int year) {
        // Gregorian rule: divisible by 4, except centuries not divisible by 400; 2024 and 2000 are
        // leap years, 1900 is not.
        if (year % 4 == 0) {
            if (year % 100 != 0) {
                return true;
            }
            if (year % 400 == 0) {
                return true;
            }
        }
        return false;
    }

    public static Date today() {
        // The current instant moved back by the default zone's offset, time of day included, not a
        // bare calendar day.
        return toUtc(new Date());
    }

    public static String normalizeFormat(String format) {
        String result;
        // Each step works on the previous result, and a null result means nothing has been
        // substituted yet. For DD/mm/Y4: Y gives DD/mm/y4, m gives DD/MM/y4, D gives dd/MM/y4 and
        // the Y4 step gives dd/MM/yyyy.
        if (format.indexOf("Y") > -1) {
            result = StringUtils.replaceAll2(format, "Y", "y");
        } else {
            result = null;
        }
        if (format.indexOf("m") > -1) {
            if (result != null) {
                result = StringUtils.replaceAll2(result, "m", "M");
            } else {
                result = StringUtils.replaceAll2(format, "m", "M");
            }
        }
        if (format.indexOf("D") > -1) {
            if (result != null) {
                result = StringUtils.replaceAll2(result, "D", "d");
            } else {
                result = StringUtils.replaceAll2(format, "D", "d");
            }
        }
        // The test looks for uppercase Y4 in the original format while the replacement targets y4,
        // which the Y step produced; a format written with lowercase y4 is not expanded.
        if (format.indexOf("Y4") > -1) {
            if (result != null) {
                result = StringUtils.replaceAll2(result, "y4", "yyyy");
            } else {
                result = StringUtils.replaceAll2(format, "y4", "yyyy");
            }
        }
        if (format.indexOf("Y2") > -1) {
            if (result != null) {
                result = StringUtils.replaceAll2(result, "y2", "yy");
            } else {
                result = StringUtils.replaceAll2(format, "y2", "yy");
            }
        }
        // A format with none of Y, m or D is returned unchanged.
        if (result == null) {
            return format;
        }
        return result;
    }

    public static Date toUtc(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        TimeZone timeZone = TimeZone.getDefault();
        instance.setTimeZone(timeZone);
        // The offset is the one in force at the local date and time, so daylight saving counts; in
        // a zone at +03:00 an instant at 12:00 UTC becomes 09:00 UTC.
        Date utcDate = new Date(dt.getTime());
        // Moves the instant back by the default zone's offset for that date; the arguments are era
        // 1 (AD), year, month, day, weekday and the milliseconds into the day.
        utcDate.setTime(dt.getTime() - timeZone.getOffset(GregorianCalendar.AD, instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH), instance.get(Calendar.DAY_OF_WEEK), ((instance.get(Calendar.HOUR_OF_DAY) * 60 + instance.get(Calendar.MINUTE)) * 60 + instance.get(Calendar.SECOND)) * 1000 + instance.get(Calendar.MILLISECOND)));
        return utcDate;
    }

    public static Date maxDate() {
        Calendar instance = Calendar.getInstance();
        // The calendar is not cleared, so the current time of day is kept.
        instance.set(Calendar.YEAR, 9998);
        instance.set(Calendar.MONTH, Calendar.DECEMBER);
        instance.set(Calendar.DAY_OF_MONTH, 31);
        return instance.getTime();
    }

    public static Date minDate() {
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.YEAR, 1753);
        // The time of day is the current one.
        instance.set(Calendar.MONTH, Calendar.JANUARY);
        instance.set(Calendar.DAY_OF_MONTH, 1);
        return instance.getTime();
    }

    /**
     * format is the date format; text must be at least as long as it, because the parts are first cut at
     * the same positions. Returns null when the format is rejected or a value is non-numeric or
     * out of range.
     */
    public static Date parseDate(String text, String format) {
        int dayLast;
        int yearLast;
        // Positions below come from the normalized pattern, so Y4 counts as four characters when
        // cutting text.
        String pattern = normalizeFormat(format);
        int length = pattern.length();
        StringBuffer separators = new StringBuffer();
        int yearEnd = -1;
        int monthEnd = -1;
        int dayEnd = -1;
        int monthCount = 0;
        int dayCount = 0;
        int yearCount = 0;
        int dayStart = -1;
        int monthStart = -1;
        int yearStart = -1;
        // Records the first position, last position and count of each of M, d and y; every other
        // character is kept once in separators, so a slash used twice counts once.
        for (int pos = 0; pos < length; pos++) {
            char ch = pattern.charAt(pos);
            if (ch == 'M') {
                if (monthStart == -1) {
                    monthStart = pos;
                }
                monthCount++;
                monthEnd = pos;
            } else if (ch == 'd') {
                if (dayStart == -1) {
                    dayStart = pos;
                }
                dayCount++;
                dayEnd = pos;
            } else if (ch == 'y') {
                if (yearStart == -1) {
                    yearStart = pos;
                }
                yearCount++;
                yearEnd = pos;
            } else if (separators.toString().indexOf(ch) == -1) {
                separators.append(ch);
            }
        }
        // Day and month need 1 or 2 letters and year 2 to 4; MM/dd/yyyy passes, while a pattern
        // with a single y is rejected.
        if (dayCount < 1 || dayCount > 2 || monthCount < 1 || monthCount > 2 || yearCount < 2 || yearCount > 4) {
            return null;
        }
        if (dayStart > -1) {
            dayLast = (dayCount + dayStart) - 1;
        } else {
            dayLast = -1;
        }
        if (yearStart > -1) {
            yearLast = (yearCount + yearStart) - 1;
        } else {
            yearLast = -1;
        }
        // Each letter run must be unbroken: its last position must equal first position plus count
        // minus 1, so d/M/yyd fails the day check.
        if (monthEnd != (monthStart > -1 ? (monthCount + monthStart) - 1 : -1)) {
            return null;
        }
        if (dayEnd != dayLast) {
            return null;
        }
        if (yearEnd != yearLast) {
            return null;
        }
        // Parts are first cut from text at the pattern positions, which fits fixed-width input
        // such as 05/12/2024 for MM/dd/yyyy.
        String monthText = monthStart > -1 ? text.substring(monthStart, monthEnd + 1) : null;
        String dayText = dayStart > -1 ? text.substring(dayStart, dayEnd + 1) : null;
        String yearText = yearStart > -1 ? text.substring(yearStart, yearEnd + 1) : null;
        if (monthText == null || dayText == null || yearText == null) {
            return null;
        }
        // With a single separator, take the parts from splitting the input instead of fixed positions
        if (separators.length() == 1) {
            char separator = separators.charAt(0);
            // Splitting happens only when a cut caught the separator: for d/M/yy and 5/12/2024 the
            // cuts are 5, 1 and /2, and the slash in the year cut leads to parts 5, 12 and 2024.
            if (monthText.indexOf(separator) > -1 || dayText.indexOf(separator) > -1 || yearText.indexOf(separator) > -1) {
                String[] split = StringUtils.split(text, separator);
                // With any other part count the cuts are kept, and /2 in the example would fail
                // Integer.parseInt, giving null.
                if (split.length == 3) {
                    String firstPart = split[0];
                    String secondPart = split[1];
                    String thirdPart = split[2];
                    // Parts are assigned by the order of dayStart, monthStart and yearStart;
                    // d/M/yy is day, month, year, giving day 5, month 12, year 2024.
                    if (monthStart >= dayStart) {
                        // Order year, day, month.
                        if (yearStart < dayStart) {
                            dayText = secondPart;
                            yearText = firstPart;
                            monthText = thirdPart;
                        } else if (yearStart >= monthStart) {
                            yearText = thirdPart;
                            dayText = firstPart;
                            monthText = secondPart;
                        } else {
                            // Order day, year, month.
                            yearText = secondPart;
                            dayText = firstPart;
                            monthText = thirdPart;
                        }
                    } else if (yearStart >= monthStart) {
                        if (dayStart < yearStart) {
                            // Order month, day, year.
                            yearText = thirdPart;
                            dayText = secondPart;
                            monthText = firstPart;
                        } else {
                            // Order month, year, day.
                            dayText = thirdPart;
                            monthText = firstPart;
                            yearText = secondPart;
                        }
                    } else {
                        // Order year, month, day.
                        dayText = thirdPart;
                        monthText = secondPart;
                        yearText = firstPart;
                    }
                }
            }
        }
        try {
            int month = Integer.parseInt(monthText);
            int day = Integer.parseInt(dayText);
            int year = Integer.parseInt(yearText);
            // Impossible days are rejected too, so 29/02/2023 gives null while 29/02/2024 is
            // accepted; year 0 passes.
            if (month < 1 || month > 12 || day < 1 || day > 31 || year < 0 || day > daysInMonth(month, year)) {
                return null;
            }
            return makeDate(year, month, day);
        } catch (Exception e) {
            // Any exception while parsing or building the date, such as NumberFormatException for
            // a non-numeric part, gives null.
            return null;
        }
    }

    public static Date makeDate(int year, int month, int day) {
        Calendar instance = Calendar.getInstance();
        // clear resets every field, so the result is midnight in the default zone; the Calendar
        // stays lenient, so out-of-range day or month values roll over instead of failing.
        instance.clear();
        instance.set(Calendar.YEAR, year);
        // Calendar months are 0-based, hence month - 1.
        instance.set(Calendar.MONTH, month - 1);
        instance.set(Calendar.DAY_OF_MONTH, day);
        return instance.getTime();
    }

    public static int getMonth(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        // Converts Calendar's 0-based month to the 1-based month used across this class.
        return instance.get(Calendar.MONTH) + 1;
    }

    public static Date toDate(DateParts DateParts) {
        return makeDate(DateParts.year, DateParts.month, DateParts.day);
    }

    public static Date startOfToday() {
        // Midnight at the start of the current local day in the default zone.
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(Calendar.MINUTE, 0);
        gregorianCalendar.set(Calendar.SECOND, 0);
        gregorianCalendar.set(Calendar.MILLISECOND, 0);
        return gregorianCalendar.getTime();
    }

    public static Date startOfCurrentDay() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // Starts from today(), the shifted instant, so the day can differ from startOfToday: in a
        // zone at +02:00 at 01:00 local time, today() falls at 23:00 of the previous day and this
        // returns that day's midnight.
        gregorianCalendar.setTime(today());
        gregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(Calendar.MINUTE, 0);
        gregorianCalendar.set(Calendar.SECOND, 0);
        gregorianCalendar.set(Calendar.MILLISECOND, 0);
        return gregorianCalendar.getTime();
    }

    public static String getYearText(Date dt) {
        return getYear(dt) + "";
    }

    public static int getYear(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        instance.get(Calendar.YEAR);
        return instance.get(Calendar.YEAR);
    }

    /**
     * Fields are read in the default zone and the time of day is dropped.
     */
    public static DateParts toParts(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        DateParts DateParts = new DateParts();
        DateParts.year = instance.get(Calendar.YEAR);
        DateParts.month = instance.get(Calendar.MONTH) + 1;
        DateParts.day = instance.get(Calendar.DAY_OF_MONTH);
        return DateParts;
    }
}
