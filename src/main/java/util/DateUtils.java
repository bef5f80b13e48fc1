package util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
    // Adds the given number of years.
    public static Date addDays(Date dt, int n) {
        DateParts parts = toParts(dt);
        parts.year += n;
        return toDate(parts);
    }

    // Adds the given number of days.
    public static Date addMonths(Date dt, int n) {
        DateParts DateParts = toParts(dt);
        // Days left in the current month decide whether n fits without rolling into later months.
        int maxDay = daysInMonth(DateParts.month, DateParts.year);
        int dayDelta = maxDay - DateParts.day;
        if (n <= dayDelta) {
            DateParts.day += n;
        } else {
            DateParts.month++;
            int i = n - dayDelta;
            while (i > 0) {
                if (DateParts.month > 12) {
                    DateParts.month = 1;
                    DateParts.year++;
                }
                int newDays = daysInMonth(DateParts.month, DateParts.year);
                if (newDays >= i) {
                    DateParts.day = i;
                    i = 0;
                } else {
                    i -= newDays;
                    DateParts.month++;
                }
            }
        }
        return toDate(DateParts);
    }

    public static int compareDates(Date dt1, Date dt2) {
        // Builds yyyyMMdd strings. Zero padding keeps string order the same as date order, e.g.
        // 2024-03-05 becomes "20240305". Only the sign of the result is meaningful.
        return (getYearText(dt1) + "" + StringUtils.padLeft(String.valueOf(getMonth(dt1)), 2, '0') + StringUtils.padLeft(String.valueOf(getDayOfMonth(dt1)), 2, '0')).compareTo(getYearText(dt2) + "" + StringUtils.padLeft(String.valueOf(getMonth(dt2)), 2, '0') + StringUtils.padLeft(String.valueOf(getDayOfMonth(dt2)), 2, '0'));
    }

    /**
     * Month is 1-based and i2 is the year. Any month outside 1 to 12 yields 0.
     */
    public static int daysInMonth(int i, int i2) {
        switch (i) {
            case 2:
                return isLeapYear(i2) ? 29 : 28;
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
        return DateParts.daysBetween(toParts(dt1), toParts(dt2));
    }

    public static String formatDate(Date dt, String str) {
        return new app.core2.DateFormatter().formatWithPattern(dt, str);
    }

    public static String formatNow() {
        return new app.core2.DateFormatter().formatWithPattern(new Date(), "MM/dd/yyyy HH:mm:ss:SSS");
    }

    public static int getDayOfMonth(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        // Field 5 is DAY_OF_MONTH.
        return instance.get(5);
    }

    public static int getDayOfWeek(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        // Field 7 is DAY_OF_WEEK: 1 is Sunday through 7 is Saturday.
        return instance.get(7);
    }

    public static int getDayOfYear(Date dt) {
        DateParts parts = toParts(dt);
        int total = 0;
        // Sums the full months before this one, e.g. March 1 in a leap year gives 31 + 29 + 1 =
        // 61.
        for (int i = 1; i < parts.month; i++) {
            total += daysInMonth(i, parts.year);
        }
        return total + parts.day;
    }

    public static boolean isInLeapYear(Date dt) {
        return isLeapYear(getYear(dt));
    }

    /**
     * Gregorian rule: 1900 is not a leap year, 2000 is.
     */
    public static boolean isLeapYear(int i) {
        if (i % 4 == 0) {
            if (i % 100 != 0) {
                return true;
            }
            if (i % 400 == 0) {
                return true;
            }
        }
        return false;
    }

    public static Date today() {
        return toUtc(new Date());
    }

    /**
     * Maps Y to y, m to M and D to d, then Y4 and Y2 to yyyy and yy. For example, "DD/mm/Y4"
     * becomes "dd/MM/yyyy". The Y4 and Y2 checks look at the input, but they replace the already
     * lowercased y4 and y2. Any m becomes month, never minute.
     */
    public static String normalizeFormat(String str) {
        String str2;
        if (str.indexOf("Y") > -1) {
            str2 = StringUtils.replaceAll2(str, "Y", "y");
        } else {
            str2 = null;
        }
        if (str.indexOf("m") > -1) {
            if (str2 != null) {
                str2 = StringUtils.replaceAll2(str2, "m", "M");
            } else {
                str2 = StringUtils.replaceAll2(str, "m", "M");
            }
        }
        if (str.indexOf("D") > -1) {
            if (str2 != null) {
                str2 = StringUtils.replaceAll2(str2, "D", "d");
            } else {
                str2 = StringUtils.replaceAll2(str, "D", "d");
            }
        }
        if (str.indexOf("Y4") > -1) {
            if (str2 != null) {
                str2 = StringUtils.replaceAll2(str2, "y4", "yyyy");
            } else {
                str2 = StringUtils.replaceAll2(str, "y4", "yyyy");
            }
        }
        if (str.indexOf("Y2") > -1) {
            if (str2 != null) {
                str2 = StringUtils.replaceAll2(str2, "y2", "yy");
            } else {
                str2 = StringUtils.replaceAll2(str, "y2", "yy");
            }
        }
        if (str2 == null) {
            return str;
        }
        return str2;
    }

    public static Date toUtc(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        TimeZone timeZone = TimeZone.getDefault();
        instance.setTimeZone(timeZone);
        Date utcDate = new Date(dt.getTime());
        // Moves the instant back by the default zone's offset for that date; the arguments are era
        // 1 (AD), year, month, day, weekday and the milliseconds into the day.
        utcDate.setTime(dt.getTime() - timeZone.getOffset(1, instance.get(1), instance.get(2), instance.get(5), instance.get(7), ((instance.get(11) * 60 + instance.get(12)) * 60 + instance.get(13)) * 1000 + instance.get(14)));
        return utcDate;
    }

    public static Date maxDate() {
        Calendar instance = Calendar.getInstance();
        // The calendar is not cleared, so the current time of day is kept. Month 11 is December.
        instance.set(1, 9998);
        instance.set(2, 11);
        instance.set(5, 31);
        return instance.getTime();
    }

    public static Date minDate() {
        Calendar instance = Calendar.getInstance();
        instance.set(1, 1753);
        // Month 0 is January; the time of day is the current one.
        instance.set(2, 0);
        instance.set(5, 1);
        return instance.getTime();
    }

    /**
     * str2 is the format; str must be at least as long as it, because the parts are first cut at
     * the same positions. Returns null when the format is rejected or a value is non-numeric or
     * out of range.
     */
    public static Date parseDate(String str, String str2) {
        int indexOf;
        int indexOf2;
        String replaceAll2 = normalizeFormat(str2);
        int length = replaceAll2.length();
        StringBuffer stringBuffer = new StringBuffer();
        int i = -1;
        int i2 = -1;
        int i3 = -1;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = -1;
        int i8 = -1;
        int i9 = -1;
        // Records the first index, last index and count of each M, d and y. Any other character is
        // kept once as a separator.
        for (int i10 = 0; i10 < length; i10++) {
            char charAt = replaceAll2.charAt(i10);
            if (charAt == 'M') {
                if (i8 == -1) {
                    i8 = i10;
                }
                i4++;
                i2 = i10;
            } else if (charAt == 'd') {
                if (i7 == -1) {
                    i7 = i10;
                }
                i5++;
                i3 = i10;
            } else if (charAt == 'y') {
                if (i9 == -1) {
                    i9 = i10;
                }
                i6++;
                i = i10;
            } else if (stringBuffer.toString().indexOf(charAt) == -1) {
                stringBuffer.append(charAt);
            }
        }
        // Allows 1 to 2 d, 1 to 2 M and 2 to 4 y.
        if (i5 < 1 || i5 > 2 || i4 < 1 || i4 > 2 || i6 < 2 || i6 > 4) {
            return null;
        }
        if (i7 > -1) {
            indexOf = (i5 + i7) - 1;
        } else {
            indexOf = -1;
        }
        if (i9 > -1) {
            indexOf2 = (i6 + i9) - 1;
        } else {
            indexOf2 = -1;
        }
        // Each letter run must be contiguous: its last index must equal first + count - 1.
        if (i2 != (i8 > -1 ? (i4 + i8) - 1 : -1)) {
            return null;
        }
        if (i3 != indexOf) {
            return null;
        }
        if (i != indexOf2) {
            return null;
        }
        String str3 = i8 > -1 ? str.substring(i8, i2 + 1) : null;
        String str4 = i7 > -1 ? str.substring(i7, i3 + 1) : null;
        String str5 = i9 > -1 ? str.substring(i9, i + 1) : null;
        if (str3 == null || str4 == null || str5 == null) {
            return null;
        }
        // With a single separator, take the parts from splitting the input instead of fixed positions
        if (stringBuffer.length() == 1) {
            char charAt2 = stringBuffer.charAt(0);
            // A fixed slice holds the separator when the fields are shorter than the pattern. For
            // example, "M/d/yyyy" with "12/25/2024" is split into parts that are assigned by where
            // M, d and y first appear.
            if (str3.indexOf(charAt2) > -1 || str4.indexOf(charAt2) > -1 || str5.indexOf(charAt2) > -1) {
                String[] split = StringUtils.split(str, charAt2);
                if (split.length == 3) {
                    String str6 = split[0];
                    String str7 = split[1];
                    String str8 = split[2];
                    if (i8 >= i7) {
                        if (i9 < i7) {
                            str4 = str7;
                            str5 = str6;
                            str3 = str8;
                        } else if (i9 >= i8) {
                            str5 = str8;
                            str4 = str6;
                            str3 = str7;
                        } else {
                            str5 = str7;
                            str4 = str6;
                            str3 = str8;
                        }
                    } else if (i9 >= i8) {
                        if (i7 < i9) {
                            str5 = str8;
                            str4 = str7;
                            str3 = str6;
                        } else {
                            str4 = str8;
                            str3 = str6;
                            str5 = str7;
                        }
                    } else {
                        str4 = str8;
                        str3 = str7;
                        str5 = str6;
                    }
                }
            }
        }
        try {
            int parseInt = Integer.parseInt(str3);
            int parseInt2 = Integer.parseInt(str4);
            int parseInt3 = Integer.parseInt(str5);
            // The day must fit the actual month and year, so 2023-02-29 is rejected.
            if (parseInt < 1 || parseInt > 12 || parseInt2 < 1 || parseInt2 > 31 || parseInt3 < 0 || parseInt2 > daysInMonth(parseInt, parseInt3)) {
                return null;
            }
            return makeDate(parseInt3, parseInt, parseInt2);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date makeDate(int i, int i2, int i3) {
        Calendar instance = Calendar.getInstance();
        // Clearing first gives midnight and drops the fields left over from the current time.
        // Month comes in 1-based and Calendar wants it 0-based.
        instance.clear();
        instance.set(1, i);
        instance.set(2, i2 - 1);
        instance.set(5, i3);
        return instance.getTime();
    }

    public static int getMonth(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        return instance.get(2) + 1;
    }

    public static Date toDate(DateParts DateParts) {
        return makeDate(DateParts.year, DateParts.month, DateParts.day);
    }

    public static Date startOfToday() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // Fields 11 to 14 are hour of day, minute, second and millisecond.
        gregorianCalendar.set(11, 0);
        gregorianCalendar.set(12, 0);
        gregorianCalendar.set(13, 0);
        gregorianCalendar.set(14, 0);
        return gregorianCalendar.getTime();
    }

    public static Date startOfCurrentDay() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // Starts from the zone-shifted instant, not the local one, so the calendar day can differ
        // from startOfToday.
        gregorianCalendar.setTime(today());
        gregorianCalendar.set(11, 0);
        gregorianCalendar.set(12, 0);
        gregorianCalendar.set(13, 0);
        gregorianCalendar.set(14, 0);
        return gregorianCalendar.getTime();
    }

    public static String getYearText(Date dt) {
        return getYear(dt) + "";
    }

    public static int getYear(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        instance.get(1);
        return instance.get(1);
    }

    public static DateParts toParts(Date dt) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dt);
        DateParts DateParts = new DateParts();
        DateParts.year = instance.get(1);
        // Calendar's month is 0-based; DateParts stores it 1-based.
        DateParts.month = instance.get(2) + 1;
        DateParts.day = instance.get(5);
        return DateParts;
    }
}
