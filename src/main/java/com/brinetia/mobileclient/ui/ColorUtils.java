package com.brinetia.mobileclient.ui;

import android.graphics.Color;

/**
 * Colours as an app definition writes them: "#RRGGBB" or "#AARRGGBB" (the '#' may be left out) or
 * an Android colour name such as "red". Transparency is a percentage, 0 opaque to 100 clear.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The colour the text names, or the fallback when it is empty or names none. */
	public static int parseColor(String text, int fallback) {
		if (text == null) {
			return fallback;
		}
		String s = text.trim();
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, s.length() - 1).trim();
		}
		if (s.length() == 0) {
			return fallback;
		}
		if (s.charAt(0) != '#' && (s.length() == 6 || s.length() == 8) && isHex(s)) {
			s = "#" + s;
		}
		try {
			return Color.parseColor(s);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/** Like parseColor, with the result given the alpha. */
	public static int parseColorWithAlpha(String text, int fallback, int alpha) {
		return withAlpha(alpha, parseColor(text, fallback));
	}

	/** The alpha (0-255) for a transparency percentage: 0 gives 255, 100 gives 0. */
	public static int toAlpha(int transparency) {
		int t = Math.max(0, Math.min(100, transparency));
		return Math.round(255f * (100 - t) / 100f);
	}

	public static int alphaFor(int transparency) {
		return toAlpha(transparency);
	}

	/** The colour with its alpha replaced. */
	public static int withAlpha(int alpha, int color) {
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	public static int applyAlpha(int alpha, int color) {
		return withAlpha(alpha, color);
	}

	private static boolean isHex(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
