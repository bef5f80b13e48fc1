package app.chart;

import android.graphics.Typeface;

import app.flow.BaseControl;
import app.image.ImageResolver;

/**
 * State of a text field: its text and hint, input settings and vertical alignment, and the
 * smallest height the field keeps.
 */
public class TextFieldModel extends ControlModel {

    public String text = "";
    public String hintText = "";
    public String hintTextColor = "default";
    public String keyboardType = "";
    public String verticalAlign = "top";
    public int maxLength = 0;
    public boolean multiline = false;
    public boolean password = false;
    public boolean readOnly = false;
    public final int minHeight;

    public TextFieldModel(BaseControl owner, int index, int minHeight, ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
        super(owner, index, typefaceCache, defaultFontPercentage);
        this.minHeight = minHeight;
    }

    /**
     * Makes the given height, never less than the field's minimum, the smallest the field is
     * laid out at; true when that changes the field's height.
     */
    public boolean updateHeight(int height) {
        return setMinSize(Math.max(height, minHeight));
    }
}
