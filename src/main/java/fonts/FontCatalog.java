package fonts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fonts a font setting can be given, in display order: each key is the font's name and each
 * value the name that is shown and saved, which TextStyleUtils.getTypeface turns into the
 * typeface.
 */
public final class FontCatalog {

	private static final Map<String, String> FONTS;

	static {
		Map<String, String> fonts = new LinkedHashMap<String, String>();
		fonts.put("DEFAULT", "DEFAULT");
		fonts.put("SANS_SERIF", "SANS_SERIF");
		fonts.put("SERIF", "SERIF");
		fonts.put("MONOSPACE", "MONOSPACE");
		FONTS = Collections.unmodifiableMap(fonts);
	}

	private FontCatalog() {
	}

	public static Map<String, String> getFontMap() {
		return FONTS;
	}
}
