/*
 * Presents a date field as a single-line text view with a calendar icon that shows the selected
 * date, bounded by a minimum and maximum. The constructor fixes the bounds and clamps the current
 * date into them as the initial value. It also registers GotFocus, LostFocus and Changed events,
 * runs the property formulas and renders the text. Bounds and value are held as Calendar objects
 * in the DateRangeSeries model. setPropertyAsDate checks new values against the other bound and
 * re-renders, and getPropertyAsDate reads them back. After each accepted date change the view's
 * tag is set to the model again.
 */
package app.presenters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.presenter.TextPresenter;
import com.brinetia.mobileclient.ui.view.DSIDatePicker;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;

import app.chart.DateRangeSeries;

import app.controls.FormDatePicker;

import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.Identifiable;

import app.image.ImageResolver;

import app.language.LanguageManager;

public class DatePickerPresenter extends TextPresenter<DateRangeSeries>{
    private FormDatePicker definition;
    private DSIDatePicker datePicker;

    public DatePickerPresenter(FormDatePicker control,
                               DSIDatePicker datePicker, ControlContext controller, Stack<Identifiable> stack, int id) {
        super(controller, datePicker, control, id);
        this.definition = control;
        this.datePicker = datePicker;

        // The calendar icon sits at the right edge. A marquee repeat limit of -1 keeps a long date
        // scrolling indefinitely on its single line.
        datePicker.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_menu_my_calendar_new, 0);
        datePicker.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        datePicker.setSingleLine();
        datePicker.setMarqueeRepeatLimit(-1);
        if (control.useLongFormat)
            model.useLongFormat = true;
        else
            model.useLongFormat = false;

        boolean doesHaveGotFocus = false;
        boolean doesHaveLostFocus = false;
        // Calendar.getInstance holds the current date and time, which becomes the default value
        // after clamping below.
        Calendar calendar = Calendar.getInstance();
        datePicker.setText(TextStyleUtils.createStyledString("",TextStyleUtils.buildStyleFlags(false, false, false)));

        // Set the min and max dates before the value.
        if (control.minDate == null)
            model.startDate.set(1753, 0, 1);
        else{
            // A definition minimum keeps its day but its time is set to 00:00:01. Without one, the
            // lower bound's date is set to 1 January 1753 (month index 0).
            model.startDate.setTime(control.minDate);
            model.startDate.set(model.startDate.get(Calendar.YEAR), model.startDate.get(Calendar.MONTH), model.startDate.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
        }
        if (control.maxDate == null)
            model.endDate.set(9998, 11, 31);
        else{
            model.endDate.setTime(control.maxDate);
            // A definition maximum is moved to 23:59:59 on its day so that the whole last day is
            // inside the range. Without one, the date becomes 31 December 9998 (month index 11).
            model.endDate.set(model.endDate.get(Calendar.YEAR), model.endDate.get(Calendar.MONTH), model.endDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        }

        // The current date is clamped into the range: before the minimum it takes the minimum,
        // after the maximum it takes the maximum. In those two cases selectedDate refers to the
        // same Calendar object as that bound.
        if (calendar.compareTo(model.startDate) == -1)
            model.selectedDate = model.startDate;
        else if (calendar.compareTo(model.endDate) == 1)
            model.selectedDate = model.endDate;
        else
            model.selectedDate = calendar;

        // Resolve control events.
        if (model.addAttributeFrom("GotFocus", control, stack)) {
            // Each focus event installs the same controller focus listener, and the listener is
            // installed once more at the end when both events exist.
            doesHaveGotFocus = true;
            datePicker.setOnFocusChangeListener(controller.getDateFocusListener());
        }
        if (model.addAttributeFrom("LostFocus", control, stack)) {
            doesHaveLostFocus = true;
            datePicker.setOnFocusChangeListener(controller.getDateFocusListener());
        }
        // Changed only sets a model flag; no listener is attached for it here.
        if (model.addAttributeFrom("Changed", control, stack))
            model.changed = true;

        validateProperties(true);
        
        setVisible(model.isVisible(controller.getFormModel().isPortrait()));

        setBordersThickness(control.borderThickness);
        setBorders(control.hasBorders());

        // The model id joins the definition id and the numeric instance id with a space, so
        // definition id start with id 4 gives "start 4".
        model.id = String.format("%s %s", control.id, id);
        model.source = control;
        datePicker.setTag(model);
        // The definition stores justification as an index into AlignmentNames.alignments. The
        // resolved name is kept in the model and applied as gravity.
        model.justification = AlignmentNames.alignments[control.justification];
        setGravityByName(model.justification);
        // Renders the initial selected date through updateText.
        refreshDisplay();

        // A tap on the field is handled by the controller's shared click listener.
        datePicker.setOnClickListener(controller.getAddClickListener());
        if (doesHaveGotFocus && doesHaveLostFocus) {
            datePicker.setOnFocusChangeListener(controller.getDateFocusListener());
        }
    }

    private boolean validateProperties (boolean checkingOnly){
        boolean result = true;
        // Besides the formulas, the definition's MinDate, MaxDate and Value are applied again
        // through setPropertyAsDate in that order. The value is therefore checked against bounds
        // that are already in place.
        result = result & applyStringFormula("Text");
        result = result & applyStringFormula("ForegroundColor");
        result = result & applyStringFormula("BackgroundColor");
        result = result & applyNumberFormula("Borders");
        result = result & applyNumberFormula("UseLongFormat");
        result = result & applyNumberFormula("TabIndex");
        result = result & applyNumberFormula("FontSize");
        result = result & this.setPropertyAsDate("MinDate", this.definition.minDate);
        result = result & this.setPropertyAsDate("MaxDate", this.definition.maxDate);
        result = result & this.setPropertyAsDate("Value", this.definition.value);
        result = result & applyStringFormula("BordersColor");
        result = result & applyNumberFormula("Alpha");
        return checkingOnly ? true : result;
    }

    //region datepicker methods
    @Override
    public boolean setText(String text){
        return super.setText(text);
    }
    //endregion

    //region TextPresenter methods
    @Override
    protected DateRangeSeries createModel(BaseControl control, int id, ImageResolver<Typeface> typefaceProvider,
            float maxFontSize) {
        return new DateRangeSeries(control, id, typefaceProvider, maxFontSize);
    }
    //endregion

    //region Helper Methods.
    public void refreshDisplay () {
        // Re-renders the stored selection, for example after the format flag changes.
        this.updateText(model.selectedDate);
    }
    public void setDate(int year, int month, int day) {
        // The month is zero-based as in Calendar.set, so 0 is January. The time of day stays at
        // the current time, and no bound check is made here, unlike setPropertyAsDate.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        model.selectedDate = cal;
        updateText(model.selectedDate);
    }
    public void updateText(Calendar calendar) {
        // Uses the SHORT or FULL DateFormat of the default locale and writes the result through
        // setText.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);


        if (model.useLongFormat) {
            format = DateFormat.getDateInstance(DateFormat.FULL);
        }
        setText(format.format(calendar.getTime()));
    }
    //endregion

    @Override
    public Date getPropertyAsDate(String name){
        // An invalid name returns a fixed date built with month index 1, which is 1 February 1753.
        if(!isValidPropertyName(name)){
            return new GregorianCalendar(1753,1,1).getTime();
        } else if(name.equals("MaxDate")){
            return model.endDate.getTime();
        } else if (name.equals("MinDate")){
            return model.startDate.getTime();
        } else if (name.equals("Value")){
            return model.selectedDate.getTime();
        }
       return super.getPropertyAsDate(name);
    }

    @Override
    public Double getPropertyAsNumber(String propertyName) {
        if (!isValidPropertyName(propertyName)) return 0.0;
        if (propertyName.equals("Visible")) {
            // Visible and HasFocus are read from the live view, not from the model.
            return datePicker.getVisibility() == View.VISIBLE ? 1.0 : 0;
        } else if (propertyName.equals("HasFocus")) {
            return datePicker.isFocused() ? 1.0 : 0;
        } else if(propertyName.equals("UseLongFormat")){
            return model.useLongFormat? 1.0 : 0.0;
        } else if (propertyName.equals("Borders")){
            // This reports definition.borders, which the Borders number property writes.
            // setBorders tracks model.borders instead.
            return definition.borders? 1.0 : 0;
        } else {
            return super.getPropertyAsNumber(propertyName);
        }
    }

    @Override
    public String getPropertyAsString(String propertyName) {
        if (!isValidPropertyName(propertyName)) return null;
        if (propertyName.equals("Justification")) {
            return this.model.justification;
        } else {
            return super.getPropertyAsString(propertyName);
        }
    }
    
    @Override
    protected BaseControl getControl() {
        return definition;
    }

    @Override
    protected boolean setBordersThickness(int i) {
        // Only the thickness is stored and drawn here; setBorders decides whether the border
        // shows.
        datePicker.setBorderThickness(i);
        model.borderThickness = i;
        return true;
    }
    
    @Override
    protected final boolean setBorders(boolean b) {
    	model.borders = b;
    	if(b) {
    		datePicker.applyBorder();
    	} else {
    		datePicker.clearBorder();
    	}
        return true;
    }
    
    @Override
    public boolean setPropertyAsDate(String propertyName, Date value){
        // Each date branch keeps the day and sets a fixed time: 00:00:01 for the minimum, 23:59:59
        // for the maximum and 00:00:59 for the value. Because 00:00:59 lies between the two, a
        // value on the minimum or maximum day itself is accepted.
        if (!isValidDateProperty(propertyName, value)) return false;
        if(propertyName.equals("MaxDate")){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);
            // A maximum earlier than the current minimum is rejected with a localized message, and
            // the bounds stay unchanged.
            calendar.set(calendar.get(calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),23, 59, 59);

            if(calendar.compareTo(this.model.startDate) == -1){
                AppMain.controller.showMessage(LanguageManager.getMainString("ValidErr_MaxDateLTMinDate"));
                return false;
            }

            this.model.endDate = calendar;
            datePicker.setTag(this.model);
            return true;
        } else if (propertyName.equals("MinDate")){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);
            calendar.set(calendar.get(calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
            // A minimum later than the current maximum is rejected; this message is a fixed
            // English string rather than a localized lookup.
            if(calendar.compareTo(this.model.endDate) == 1){
                AppMain.controller.showMessage("Cannot set min date to later than max date.");
                return false;
            }
            this.model.startDate = calendar;
            datePicker.setTag(this.model);
            return true;
        } else if(propertyName.equals("Value")){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);
            calendar.set(calendar.get(calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 59);
            // Out-of-range values show a message and return false. The selection, tag and text
            // change only on success.
            if (calendar.compareTo(this.model.startDate) == -1){
                AppMain.controller.showMessage(LanguageManager.getMainString("DateBeforeMinDate"));
                return false;
            } else if(calendar.compareTo(this.model.endDate) == 1){
                AppMain.controller.showMessage(LanguageManager.getMainString("DateAfterMaxDate"));
                return false;
            }

            this.model.selectedDate = calendar;
            datePicker.setTag(this.model);
            updateText(this.model.selectedDate);
            return true;
        }
        return super.setPropertyAsDate(propertyName, value);
    }

    @Override
    public boolean setPropertyAsNumber(String propertyName, Double value) {
        if (!isValidNumberProperty(propertyName, value)) return false;
        // Borders writes both definition.borders, which the getter reads, and model.borders. A
        // value of 0 clears the border and any other number, such as 2.0, applies it.
        if (propertyName.equals("Borders")) {
            if (value == 0) {
                datePicker.clearBorder();
                definition.borders = false;
                model.borders = false;
            } else {
                datePicker.applyBorder();
                definition.borders = true;
                model.borders = true;
            }
            return true;
        } else if(propertyName.equals("UseLongFormat")){
            // Only exactly 1.0 selects the long format, so 2.0 or 0.5 give the short one. The text
            // is re-rendered at once.
            model.useLongFormat = (value == 1.0);
            refreshDisplay();
            return true;
        } else if (propertyName.equals("TabIndex")){
            // TabIndex is accepted and ignored, so the TabIndex formula pass in validateProperties
            // counts as applied.
            return true;
        } else {
            return super.setPropertyAsNumber(propertyName, value);
        }
    }

    @Override
    public boolean setPropertyAsString(String propertyName, String value) {
        if (!isValidPropertyName(propertyName)) return false;
        if (propertyName.equals("Text")) {
            setText(value);
            return true;
        } else if (propertyName.equals("BackgroundColor")) {
            setBackgroundColorString(value);
            return true;
        } else if (propertyName.equals("ForegroundColor")) {
            // This branch has no return, so after storing the colour in the model the call also
            // continues to the base implementation.
            model.foregroundColor = value;
        } else if (propertyName.equals("Justification")) {
            // The justification is stored by name and applied as gravity straight away.
            model.justification = value;
            setGravityByName(value);
            return true;
        }
        return super.setPropertyAsString(propertyName, value);
    }

    @Override
    protected void setBackgroundColorString(String colorString){
        // A null or empty string gives a transparent colour and records default in the model. An
        // unparseable string also falls back to transparent. The colour is multiplied onto the
        // current background drawable, and setBorders runs last to apply the border again after
        // the background is replaced.
        datePicker.updateBackground();
        int backgroundColor = Color.TRANSPARENT;
        if (colorString != null && colorString.length() > 0) {
            backgroundColor = ColorUtils.parseColor(colorString, Color.TRANSPARENT);
            model.backgroundColor = colorString;
        } else {
            model.backgroundColor = "default";
        }
        Drawable bgDrawable = this.datePicker.getBackground();
        bgDrawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY));
        this.datePicker.setBackgroundColor(backgroundColor);
        this.datePicker.setBackgroundDrawable(bgDrawable);
        setBorders(model.borders);
    }
    
    @Override
    protected boolean setBordersColor(String color) {
        // An unparseable colour falls back to transparent, while the raw string is kept in the
        // model.
        datePicker.setBorderColor(ColorUtils.parseColor(color, Color.TRANSPARENT));
        model.borderColor = color;
        return true;
    }
    
    @Override
    public final boolean refreshControl(boolean postRefreshEvent){
        // Only FontSize and FontFamily are applied again on refresh; postRefreshEvent is not used.
        boolean result = true;
        result = result & applyNumberFormula("FontSize");
        result = result & applyStringFormula("FontFamily");
        return result;
    }


}
