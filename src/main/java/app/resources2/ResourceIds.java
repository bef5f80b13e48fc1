/*
 * Holds two integer constants, named as title and message resource identifiers.
 */
package app.resources2;

public final class ResourceIds
{

   public static final int titleResId = 2131296942;
   public static final int messageResId = 2131297146;
}
