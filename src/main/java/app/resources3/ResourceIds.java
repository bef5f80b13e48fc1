package app.resources3;

/**
 * Resource id referenced from Java code.
 */
public final class ResourceIds {
  /**
   * Raw resource id, only meaningful while it matches the app's generated resource table.
   */
  public static final int themeResourceId = 2131230887;
}
