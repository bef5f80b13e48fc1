package util;

import android.graphics.drawable.GradientDrawable;

/**
 * A container's background: a rectangle filled with one colour, with rounded corners and a border
 * of the given colour and width (both in pixels; 0 means square corners and no border).
 */
public class ShapeDrawable2 extends GradientDrawable {

	public ShapeDrawable2(int cornerRadius, int fillColor, int borderColor, int borderWidth) {
		setShape(GradientDrawable.RECTANGLE);
		setColor(fillColor);
		setCornerRadius(cornerRadius);
		if (borderWidth > 0) {
			setStroke(borderWidth, borderColor);
		}
	}
}
