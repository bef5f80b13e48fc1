/*
 * Holds two fixed URL strings in public static fields that are not final.
 */
package app.core2;

public class UrlConstants {

    public static String returnUrl = "http://return";
    public static String cancelUrl = "http://cancel";

}
