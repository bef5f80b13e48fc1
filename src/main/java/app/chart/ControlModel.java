package app.chart;

import android.graphics.Typeface;

import com.brinetia.mobileclient.ui.TextStyle;

import app.flow.BaseControl;
import app.image.ImageResolver;

/**
 * State of a control that shows text: its font style and its horizontal alignment.
 */
public class ControlModel extends ChartItem {

    public TextStyle textStyle;
    public String justification = "left";

    public ControlModel(BaseControl owner, int index, ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
        super(owner, index);
        this.textStyle = new TextStyle(typefaceCache, defaultFontPercentage);
    }
}
