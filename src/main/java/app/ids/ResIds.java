/*
 * Four fixed int resource identifiers; as compile-time constants, they are copied into any class
 * that reads them.
 */
package app.ids;

/** Resource ids (R.* constants) */
public final class ResIds {
    public static final int resIdA = 0x7f110004;

    public static final int resIdB = 0x7f110164;

    public static final int resIdC = 0x7f110170;

    public static final int resIdD = 0x7f110171;

}
