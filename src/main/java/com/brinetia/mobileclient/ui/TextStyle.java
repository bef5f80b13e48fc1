package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;

import app.image.ImageResolver;

/**
 * Mutable font settings. The typeface is built on first use and cached; changing family, bold or
 * italic clears it, while size and underline do not.
 */
final public class TextStyle {

	// Members.
	private float baseSize;	
	private String fontFamily;
	private boolean bold = false;
	private boolean italic = false;
	private boolean underlined = false;
	private float size;

	// Typeface for font family and decoration state.
	private Typeface typeface = null;
	private ImageResolver<Typeface> typefaceLoader;

	// Constructor for the TextStyle class.
	public TextStyle(ImageResolver<Typeface> typefaceLoader, float size) {

		// Initialize members.
		this.typefaceLoader = typefaceLoader;
		// baseSize never changes after construction and is the fallback when setSize gets zero or
		// less.
		this.baseSize = size;
		this.size = baseSize;
	}

	// Convert pX to sP.
	public static float pxToSp(float px, Context context) {
		// Example: 30 px at scaled density 2.0 gives 15 sp.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	// Add underline, if appropriate.
	public CharSequence underline(String label) {
		CharSequence result = label;
		if (this.underlined) {
			SpannableString spannableString = new SpannableString(label);
			// The span covers the whole label; inclusive ends extend it to text inserted at either
			// end.
			spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			result = spannableString;
		}
		return result;
	}

	/*******************/
	/** Get Methods   **/
	/*******************/

	// Get font family name.
	public String getFontFamily() {
		// A null or empty family is reported as "default".
		String result = "default";
		if ((this.fontFamily != null) && (this.fontFamily.length() != 0)) {
			result = this.fontFamily;
		}
		return result;
	}

	// Get current font size.
	public float getSize() {
		return this.size;
	}

	// Get font size scaled to pixels.
	public float getScaledSize(Context context) {
		return this.size * context.getResources().getDisplayMetrics().scaledDensity;
	}

	// Get the unit in which getSize() is given.
	public int getSizeUnit() {
		// Returns the unit for getSize(), sp, which TextView.setTextSize takes as its unit
		// argument.
		return TypedValue.COMPLEX_UNIT_SP;
	}

	// Get current or derived typeface based on font family and style.
	public Typeface getTypeface() {

		// Build the typeface on first use.
		if (this.typeface == null) {
			// Get derived typeface from loader.
			if (this.fontFamily != null &&
					this.fontFamily.length() > 0) {
				// The loader may return null, which falls back to Typeface.DEFAULT.
				this.typeface = typefaceLoader.resolve(fontFamily);
			}

			// Apply default font family.
			if (this.typeface == null) {
				this.typeface = Typeface.DEFAULT;
			}

			// Apply an appropriate bold/italic style, if necessary.
			int style = Typeface.NORMAL;
			if (bold) {
				if (italic) {
					style = Typeface.BOLD_ITALIC;
				} else {
					style = Typeface.BOLD;
				}
			} else if (italic) {
				style = Typeface.ITALIC;
			}
			// The bold and italic style is applied on top of the resolved family.
			this.typeface = Typeface.create(this.typeface, style);
		}
		return this.typeface;
	}

	// Get current bold state.
	public boolean isBold() {
		return this.bold;
	}

	// Get current italic state.
	public boolean isItalic() {
		return this.italic;
	}

	// Get current underline state.
	public boolean isUnderlined() {
		return this.underlined;
	}

	/*****************/
	/** Set Methods **/
	/*****************/

	// Set bold state.
	public boolean setBold(boolean value) {

		// Don't execute if same as current.
		if (this.bold != value) {
			this.bold = value;
			this.typeface = null;
			return true;
		}

		// No change.
		return false;
	}

	// Set font family.
	public boolean setFontFamily(String info) {

		// Don't execute if same as current.
		if (((info == null) && (this.fontFamily != null)) ||
				((info != null) && (this.fontFamily == null)) ||
				((info != null) && (!info.equals(this.fontFamily)))) {
			// Reached for null to value, value to null, or two different strings.
			this.fontFamily = info;
			this.typeface = null;
			return true;
		}

		// No change.
		return false;
	}

	// Set font size.
	public boolean setSize(float size) {

		// Set to base font size if zero or less.
		if (size <= 0) {
			size = baseSize;
		}

		// Don't execute if same as current.
		if (this.size != size) {
			this.size = size;
			return true;
		}

		// No change.
		return false;
	}

	// Set italic state.
	public boolean setItalic(boolean value) {

		// Don't execute if same as current.
		if (this.italic != value) {
			this.italic = value;
			this.typeface = null;
			return true;
		}

		// No change.
		return false;
	}

	// Set the underlined state.
	public boolean setUnderlined(boolean value) {

		// Don't execute if same as current.
		if (this.underlined != value) {
			this.underlined = value;
			return true;
		}

		// No change.
		return false;
	}
}
