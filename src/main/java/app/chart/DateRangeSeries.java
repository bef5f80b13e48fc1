/*
 * Models a date-range control: start, end and selected dates, each set to the current date and
 * time when the model is created, plus flags for showing either end, for using the long format and
 * for recording a change.
 */
package app.chart;

import android.graphics.Typeface;

import java.util.Calendar;

import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.image.ImageResolver;

public final class DateRangeSeries extends ControlModel {
    public Calendar startDate = Calendar.getInstance();
    public Calendar endDate = Calendar.getInstance();
    public Calendar selectedDate = Calendar.getInstance();
    public boolean showStart = false;
    public boolean showEnd = false;
    /**
     * Defaults to the first entry of the shared alignment names.
     */
    public String alignment = AlignmentNames.alignments[0];

	public DateRangeSeries(BaseControl owner, int index,
			ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
		super(owner, index, typefaceCache, defaultFontPercentage);
	}
    public boolean changed = false;
    public boolean useLongFormat = false;
}
