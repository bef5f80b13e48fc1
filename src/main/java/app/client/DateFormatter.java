/*
 * Declares five ways to turn a Date into a String, three taking an extra text argument.
 */
package app.client;

import java.util.Date;

public interface DateFormatter {

    String formatWithPattern(Date dateTime, String pattern);

    String formatShort(Date dateTime);

    String formatLong(Date dateTime, String pattern);

    String formatRelative(Date date, String label);

    String formatIso(Date dateTime);
}
