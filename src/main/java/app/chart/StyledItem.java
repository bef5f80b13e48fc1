/*
 * Control model that adds a font name and a font style, both "default" until set, to the shared
 * ControlModel state built from the owner.
 */
package app.chart;

import android.graphics.Typeface;

import app.flow.BaseControl;
import app.image.ImageResolver;

public class StyledItem extends ControlModel {
    public String fontName = "default";
    public String fontStyle = "default";

    public StyledItem(BaseControl owner, int index, ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
		super(owner, index, typefaceCache, defaultFontPercentage);
	}

}
