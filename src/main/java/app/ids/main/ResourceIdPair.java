/*
 * Holds two consecutive int identifiers, differing by one, as public static final constants.
 */
package app.ids.main;

public final class ResourceIdPair {

  public static final int firstId = 2131099699;

  public static final int secondId = 2131099700;
}
