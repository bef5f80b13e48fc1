/*
 * Holds a single int identifier as a public static final constant.
 */
package app.ids.extra;

public final class ExtraResourceId {

  public static final int id = 2131297172;
}
