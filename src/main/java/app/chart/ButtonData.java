/*
 * Holds the display state of a button-like control, on top of the shared control model built from
 * the owner: its label, action name, alignment names, and image source and placement.
 */
package app.chart;

import android.graphics.Typeface;

import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.VerticalAlignment;
import app.image.ImageResolver;

public class ButtonData extends ControlModel {
	public String label;
	public String actionName;
	/**
	 * Both alignment defaults are the third entry of the shared name arrays, so they follow
	 * whatever those arrays hold.
	 */
	public String verticalAlignment = VerticalAlignment.positions[2];
	public String alignment = AlignmentNames.alignments[2];

	public ButtonData(BaseControl owner, int index, ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
		super(owner, index, typefaceCache, defaultFontPercentage);
	}
	public String imageSource = "";
	public String imagePlacement = "";
}
