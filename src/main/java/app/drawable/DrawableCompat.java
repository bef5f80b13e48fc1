/*
 * Static helpers that forward each call unchanged to the matching method on the given Drawable.
 * unwrap removes a WrappedDrawable layer when one is present and otherwise returns its argument.
 * wrap returns the argument itself.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.drawable.WrappedDrawable;

public final class DrawableCompat {
	public static void clearColorFilter(Drawable drawable) {
		drawable.clearColorFilter();
	}

	public static boolean isAutoMirrored(Drawable drawable) {
		return drawable.isAutoMirrored();
	}

	public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
		drawable.setAutoMirrored(mirrored);
	}

	public static void setHotspot(Drawable drawable, float x, float y) {
		drawable.setHotspot(x, y);
	}

	public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
		drawable.setHotspotBounds(left, top, right, bottom);
	}

	public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
		return drawable.setLayoutDirection(layoutDirection);
	}

	public static void setTint(Drawable drawable, int tint) {
		drawable.setTint(tint);
	}

	public static void setTintList(Drawable drawable, ColorStateList tint) {
		drawable.setTintList(tint);
	}

	public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
		drawable.setTintMode(tintMode);
	}

	/**
	 * The result is cast unchecked to whatever T the caller assigns it to, so a wrong target type
	 * fails with ClassCastException at the call site. Only one layer is removed: if the inner
	 * drawable is itself wrapped, it comes back still wrapped.
	 */
	public static <T extends Drawable> T unwrap(Drawable drawable) {
		if (drawable instanceof WrappedDrawable) {
			return (T) ((WrappedDrawable) drawable).getWrappedDrawable();
		} else {
			return (T) drawable;
		}
	}

	/**
	 * No wrapper is created, so later tint calls act on the drawable that was passed in.
	 */
	public static Drawable wrap(Drawable drawable) {
		return drawable;
	}
}
