/*
 * Holds one int identifier as a public static compile-time constant for shared use.
 */
package app.ids.main;

public final class ResourceId {

  public static final int id = 2131820740;
}
