/*
 * Maps named form properties (numbers, strings, dates) onto an Android View and the ChartItem
 * stored as that view's tag, so formulas, scripts and animations can read and change a control
 * through one name-based interface. Geometry lives in the tag with separate values per design
 * mode: each setter updates the tag first and then copies the tag's accepted value into the view's
 * RelativeLayout parameters. Formula results arrive in a map keyed by control id and property name
 * and are removed as they are applied. Animations drive the public getters and setters by
 * reflection through ObjectAnimator. Bad input and unsupported base accessors are logged, and when
 * ScanFlags.honeywellSupported is set, inputs are validated first and unsupported accessors throw.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.LayoutScaler;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.ControlContext;
import app.drawing.Logger;
import app.drawing.Preconditions;
import app.drawing.ScanFlags;
import app.flow.BaseControl;
import app.flow.FormScreen;
import formula.Value;
import app.chart.ChartItem;
import app.controls.PropertyDef;
import app.cache.SessionTracer;
import util.StringUtils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base class for all presenters. The default property access works on the
 * view and on the layout data kept in the view's tag; derived presenters
 * override what their control supports.
 */
public abstract class Presenter
{
    public static final int DEFAULT_BORDER_COLOR = -1;

    /**
     * Every default accessor casts this view's tag to ChartItem, so a subclass must return a view
     * whose tag is a ChartItem; otherwise those accessors fail or fall back to
     * reportUnsupportedAccess.
     */
    public abstract View getView();
    protected abstract BaseControl getControl();

    /**
     * Stored and returned by the TabIndex property only; nothing in this class applies it to the
     * view's focus order.
     */
    private double tabIndex;
    /**
     * Supplies the form model (for the design-mode flag), the root layout used for stacking order,
     * and the map of formula results.
     */
    protected ControlContext control;

    public Presenter(ControlContext control)
    {
        this.control = control;
    }

    private void reportUnsupportedAccess()
    {
        // The stack depth is fixed, so this helper must be called directly from the base accessor;
        // adding a wrapper level would make it log the wrong method name.
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();  // the method that called the base accessor
        Logger.logError(getClass().getSimpleName() + " " + methodName + " control: " + getControl().getId() + "Can't use default method here.");
        // With the flag off, the problem is only logged and the accessor goes on with its fallback
        // value.
        if (ScanFlags.honeywellSupported)
            throw new IllegalStateException("Unable to use the " + getClass().getSimpleName() + " base class access method for " + methodName);
    }

    protected boolean isValidPropertyName(String name)
    {
        if (StringUtils.isEmpty(name))
        {
            // The fixed depth gives the caller of this check, so it must be called directly from
            // the accessor being validated.
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();  // the method that called this check
            Logger.logError(getClass().getSimpleName() + " " + methodName + " control: " + getControl().getId() + " invalid property name");
            return false;
        }
        return true;
    }

    protected boolean isValidNumberProperty(String name, Double value)
    {
        if (StringUtils.isEmpty(name) || value == null)
        {
            // The log names both the property and its value, with "null" written out for whichever
            // one is missing.
            String paramTrace = "Property name: " + (name == null ? "null" : name);
            paramTrace += " Property value: " + (value == null ? "null" : Double.toString(value));
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();  // the method that called this check
            Logger.logError(getClass().getSimpleName() + " " + methodName + " control: " + getControl().getId() + paramTrace);
            return false;
        }
        return true;
    }

    protected boolean isValidDateProperty(String name, Date date)
    {
        if (StringUtils.isEmpty(name) || date == null)
        {
            String paramInfo = "Property name: " + (name == null ? "null" : name);
            // Date.getMonth is zero-based and getYear counts from 1900, so both are corrected here
            // to print the date as month/day/year.
            paramInfo += " Property value: " + (date == null ? "null" : (date.getMonth() + 1) + "/" + date.getDate() + "/" + (date.getYear() + 1900));
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();  // the method that called this check
            Logger.logError(getClass().getSimpleName() + " " + methodName + " control: " + getControl().getId() + paramInfo);
            return false;
        }
        return true;
    }

    /**
     * Looks up the named property's formula result for this control and applies it through
     * setPropertyAsNumber; see setNumberFromFormula for how a missing result is handled.
     */
    protected boolean applyNumberFormula(String propertyName)
    {
        // Evaluate expressions for properties and apply resulting value to view.
        return setNumberFromFormula(propertyName, getControl().getProperties(), control.getFieldMap());
    }

    /**
     * Same as applyNumberFormula, but the result's text is applied through setPropertyAsString.
     */
    protected boolean applyStringFormula(String propertyName)
    {
        // Evaluate expressions for properties and apply resulting value to view.
        return setStringFromFormula(propertyName, getControl().getProperties(), control.getFieldMap());
    }

    protected static boolean toBoolean(Double value)
    {
        // Any non-zero value counts as true, for example 0.5 and -1 both give true; the value must
        // not be null, since unboxing null throws NullPointerException.
        return value != 0;
    }

    // Height of a sample with ascender and descender, plus a small margin.
    protected static int getTextHeight(Typeface typeface, float textSize)
    {
        // A new Paint is built on every call, so the result reflects only the given typeface and
        // size and carries no state between calls.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        Rect bounds = new Rect();
        paint.getTextBounds("Wy", 0, 2, bounds);
        return bounds.height() + 2;
    }

    protected static int toInt(Double value)
    {
        // Truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
        return value.intValue();
    }

    protected boolean hasBorders()
    {
        // Subclasses that support borders override this; the base version routes through
        // Preconditions.check with a false condition and reports no borders.
        Preconditions.check(false);
        return false;
    }

    protected boolean setBorders(boolean enable)
    {
        // Accepted and ignored in the base class, so a Borders setting reports success without
        // changing the view.
        return true;
    }

    protected boolean setHasFocus(boolean enable)
    {
        // Only true requests focus; false does not clear focus but still reports success.
        if (enable)
            getView().requestFocus();
        return true;
    }

    protected static Double toDouble(boolean value)
    {
        // Pairs with toBoolean so that flag properties round-trip as 1.0 and 0.0.
        return value ? 1.0 : 0.0;
    }

    public void setTop(int value)
    {
        // The tag keeps separate geometry for design mode and run mode, so the current mode is
        // passed with every read and write.
        ChartItem tag = (ChartItem)getView().getTag();
        boolean inDesignMode = control.getFormModel().isDesignMode();
        // Only when the tag accepts the change is the margin updated, and the margin comes back
        // from the tag rather than from the argument, so the view shows whatever value the tag
        // holds after its own checks.
        if (tag.setTop(value,inDesignMode ))
            setTopMargin(tag.getTop(inDesignMode));
    }

    public void setLeft(int value)
    {
        ChartItem tag = (ChartItem)getView().getTag();
        boolean inDesignMode = control.getFormModel().isDesignMode();
        if (tag.setLeft(value,inDesignMode ))
            setLeftMargin(tag.getLeft(inDesignMode));
    }

    public int getHeight()
    {
        ChartItem tag = (ChartItem)getView().getTag();
        // Reports the tag's stored height for the current mode, not the measured height of the
        // view.
        return tag.getHeight(control.getFormModel().isDesignMode());
    }

    public int getTop()
    {
        ChartItem tag = (ChartItem)getView().getTag();
        return tag.getTop(control.getFormModel().isDesignMode());
    }

    public int getLeft()
    {
        // Public getters for left, top, width, height and alpha let ObjectAnimator read a start
        // value when getAnimatorForProperty builds an animator with only an end value.
        ChartItem tag = (ChartItem)getView().getTag();
        return tag.getLeft(control.getFormModel().isDesignMode());
    }

    public int getWidth()
    {
        ChartItem tag = (ChartItem)getView().getTag();
        return tag.getWidth(control.getFormModel().isDesignMode());
    }

    public void setWidth(int value)
    {
        ChartItem tag = (ChartItem)getView().getTag();
        boolean inDesignMode = control.getFormModel().isDesignMode();
        // Works like setTop: the layout width is rewritten only when the tag reports a change, and
        // it uses the tag's value.
        if (tag.setWidth(value,inDesignMode ))
            setLayoutWidth(tag.getWidth(inDesignMode));
    }

    public boolean setHeight(int value)
    {
        ChartItem tag = (ChartItem)getView().getTag();
        boolean inDesignMode = control.getFormModel().isDesignMode();
        if (tag.setHeight(value,inDesignMode ))
            setLayoutHeight(tag.getHeight(inDesignMode));
        // Reports success whether or not the tag accepted the new height.
        return true;
    }

    protected boolean isEnabled()
    {
        return getView().isEnabled();
    }

    protected boolean hasFocus()
    {
        return getView().hasFocus();
    }

    protected boolean sendToBack(boolean enable)
    {
        if (!enable)
            return true;

        // Child index decides drawing order in the root layout, so index 0 is drawn first and sits
        // beneath the other children.
        ViewGroup rootLayout = control.getRootLayout();
        int count = rootLayout.getChildCount();
        // Runs once per child and always inspects index 0, rotating children to the end until this
        // view is first. For example, [A,V,B] becomes [V,B,A] after the first pass, then [V,A,B]
        // after the second, and the third pass breaks; the other children keep their relative
        // order.
        for (int i = 0; i < count; ++i)
        {
            // Index 0 is read on every pass because each pass moves a child to the end, shifting
            // the rest down by one.
            View child = rootLayout.getChildAt(0);
            if (child == getView())
            {
                // Once this view is first, the loop keeps rotating the children behind it, so that
                // after the full count their original order is restored; the last pass must stop
                // here.
                if (i >=  rootLayout.getChildCount() - 1)
                    break; // the view is already first

                // move the next control to the end
                View nextChild = rootLayout.getChildAt(1);
                rootLayout.removeViewAt(1);
                rootLayout.addView(nextChild);
                // postInvalidate schedules a redraw and can be called off the UI thread.
                nextChild.postInvalidate();
            }
            else
            {
                // place this at the end
                rootLayout.removeViewAt(0);
                rootLayout.addView(child);
                child.postInvalidate();
            }
        }
        return true;
    }

    protected boolean bringToFront(boolean enable)
    {
        if (!enable)
            return true;

        // View.bringToFront moves the view to the end of its parent's children, so it is drawn
        // last and appears on top; false is accepted and ignored.
        getView().bringToFront();
        getView().postInvalidate();
        return true;
    }

    protected boolean setVisible(boolean value)
    {   
        ( (ChartItem) this.getView().getTag() ).setVisible(value, control.getFormModel().isDesignMode());
        // INVISIBLE hides the view but keeps its space in the layout, unlike GONE, so other
        // controls positioned by margins do not shift.
        getView().setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        return true;
    }

    protected boolean isVisible()
    {
        return getView().getVisibility() == View.VISIBLE;
    }

    public boolean setPropertyAsNumber(String name, Double value)
    {
        // Validation runs only under the flag; with it off, callers must pass a non-null name and
        // value, because name.equals and the numeric conversions would otherwise throw.
        if (ScanFlags.honeywellSupported && ! isValidNumberProperty(name, value))
            return false;

        if (name.equals("Enabled"))
            return setEnabled(toBoolean(value));

        if (name.equals("Visible"))
            return setVisible(toBoolean(value));

        if (name.equals("HasFocus"))
            return setHasFocus(toBoolean(value));

        if (name.equals("Left"))
        {
            // Values are truncated, so a formula result of 10.8 places the control at 10.
            setLeft(value.intValue());
            return true;
        }

        if (name.equals("Top"))
        {
            setTop(value.intValue());
            return true;
        }

        if (name.equals("Width"))
        {
            setWidth(value.intValue());
            return true;
        }

        if (name.equals("Height"))
            return setHeight(value.intValue());

        if (name.equals("OnTop"))
            return bringToFront(toBoolean(value));

        if (name.equals("OnBottom"))
            return sendToBack(toBoolean(value));

        if (name.equals("TabIndex"))
        {
            // Stored raw without truncation, so getPropertyAsNumber returns exactly what was set.
            tabIndex = value;
            return true;
        }

        if (name.equals("Borders"))
            return setBorders(toBoolean(value));

        // The Fixed* flags are only written to the tag here; how they constrain layout is decided
        // by the tag's own code, not by this class.
        if (name.equals("FixedHeight"))
        {
            (( ChartItem )this.getView().getTag()).fixedHeight = toBoolean(value);
            return true;
        }
        // Locking Top and Left
        if (name.equals("FixedTop"))
        {
            (( ChartItem )this.getView().getTag()).fixedTop = toBoolean(value);
            return true;
        }
        if (name.equals("FixedLeft"))
        {
            (( ChartItem )this.getView().getTag()).fixedLeft = toBoolean(value);
            return true;
        }
        // Locking Height and Width
        if (name.equals("FixedWidth"))
        {
            (( ChartItem )this.getView().getTag()).fixedWidth = toBoolean(value);
            return true;
        }
        // Border and transparency
        if (name.equals("BordersThickness"))
            return setBordersThickness(value.intValue());

        // A percentage from 0 to 100; setAlpha converts it to the view's 0 to 1 range.
        if (name.equals("Alpha"))
        {
            this.setAlpha(value.floatValue());
            return true;
        }
        // False tells the caller this name is not handled here, which lets overriding presenters
        // or callers try other handling.
        return false;
    }

    protected boolean setEnabled(boolean newState)
    {
        ( (ChartItem) this.getView().getTag() ).setEnabled(newState, control.getFormModel().isDesignMode());
        getView().setEnabled(newState);
        return true;
    }

    protected boolean setForegroundColor(String value)
    {
        // Only the color string is recorded; the base class does not recolor any text, so
        // subclasses that show text apply it themselves.
        Object tag = this.getView().getTag();
        if (tag instanceof ChartItem)
            ((ChartItem) tag).foregroundColor = value;
        else
            reportUnsupportedAccess();
        return true;
    }

    protected boolean setBordersColor(String value)
    {
        return true;
    }

    protected void setBackgroundColorString(String value)
    {
        try
        {
            // A parse failure leaves the view with background 0, which is a fully transparent
            // color int.
            getView().setBackgroundColor(ColorUtils.parseColor(value, 0));
        }
        catch (Exception ex)
        {
            getView().setBackgroundColor(0);
            Logger.logErrorThrowable(getClass().getSimpleName() + " " + getControl().getId() + " Invalid background color value: " + value, ex);
        }

        // Store the color string on the tag.
        Object tag = this.getView().getTag();
        // The string is stored even when parsing failed above, so
        // getPropertyAsString("BackgroundColor") returns the text as given, not a normalized
        // color.
        try
        {
            if (tag instanceof ChartItem)
                ((ChartItem) tag).backgroundColor = value;
            else
                reportUnsupportedAccess();
        }
        catch (Exception ex)
        {
            // Also catches the IllegalStateException that reportUnsupportedAccess throws under the
            // flag, so setting a color never throws out of this method.
            if (tag instanceof ChartItem)
                ((ChartItem) tag).backgroundColor = "";
            Logger.logErrorThrowable(getClass().getSimpleName() + " " + getControl().getId() + " Invalid background color formula value: " + value, ex);
        }
    }

    public void setBackgroundColor(int color)
    {
        // Masks off the alpha byte and formats six hex digits, so an int of 0x80FF0000 is stored
        // and applied as "#FF0000"; each animation frame of BackgroundColor passes through here.
        setBackgroundColorString(String.format("#%06X", color & 0xffffff));
    }

    public boolean setPropertyAsString(String name, String value)
    {
        if (ScanFlags.honeywellSupported && ! isValidPropertyName(name))
            return false;

        if (name.equals("Anchor"))
        {
            // Anchor is accepted and ignored, so it reports as handled without any effect.
            return true;
        }

        if (name.equals("BackgroundColor"))
        {
            this.setBackgroundColorString(value);
            return true;
        }

        if (name.equals("BordersColor"))
            return setBordersColor(value);

        // Border and transparency
        if (name.equals("Alpha"))
        {
            // An empty or unparseable string falls back to 100, which leaves the control fully
            // opaque; for example "abc" is logged and gives 100.
            float alpha = 100.0f;
            try
            {
                if ( ! StringUtils.isEmpty(value))
                    alpha = Float.parseFloat(value);
            }
            catch (Exception ex)
            {
                Logger.logErrorThrowable(getClass().getSimpleName() + " " + getControl().getId() + " Invalid alpha formula value: " + value, ex);
            }
            setAlpha(alpha);
            return true;
        }
        return false;
    }

    public float getAlpha()
    {
        // The result is the percentage kept on the tag exactly as it was set, without clamping, so
        // after setAlpha(150) this returns 150.
        float alpha = 1.0f;
        Object tag = this.getView().getTag();
        if (tag instanceof ChartItem)
            alpha = ((ChartItem) tag).alpha;
        else
            reportUnsupportedAccess();
        return alpha;
    }

    // The alpha value is a percentage; the view takes a fraction.
    public void setAlpha(float aValue)
    {
        try
        {
            View chart = getView();
            ChartItem tag = ( (ChartItem) chart.getTag() );
            // The tag keeps the raw percentage while the view gets the clamped fraction, so
            // reading Alpha back returns the value the script set.
            tag.alpha = aValue;
            float floatValue;
            // Clamps to the view's range: 50 gives 0.5, 150 gives 1.0 and -5 gives 0.0.
            if (aValue >= 100.0f)
                floatValue = 1.0f;
            else if (aValue <= 0.0f)
                floatValue = 0.0f;
            else
                floatValue = aValue / 100.0f;
            chart.setAlpha(floatValue);
        }
        catch (Exception ex)
        {
            // A tag that is not a ChartItem fails the cast above and ends up here, so the error is
            // logged and the view's alpha is left unchanged.
            String errorMessage = String.format("Exception %s in setting alpha for %s", ex.getMessage(), getControlId());
            AppMain.controller.logger.writeLine(errorMessage);
            Logger.log(1, errorMessage, ex);
        }
    }

    public Double getPropertyAsNumber(String name)
    {
        // Returns null for an unknown name, unlike the setter, which returns false.
        if (ScanFlags.honeywellSupported && ! isValidPropertyName(name))
            return null;

        if (name.equals("Left"))
            return (double) getLeft();

        if (name.equals("Top"))
            return (double) getTop();

        if (name.equals("Width"))
            return (double) getWidth();

        if (name.equals("Height"))
            return (double) getHeight();

        if (name.equals("Visible"))
            return toDouble(isVisible());

        if (name.equals("Enabled"))
            return toDouble(isEnabled());

        // The base class reports that the aspect ratio is never locked.
        if (name.equals("LockAspectRatio"))
            return 0.0;

        if (name.equals("HasFocus"))
            return toDouble(hasFocus());

        if (name.equals("Borders"))
            return toDouble(hasBorders());

        // Returns only the stored field, which is 0.0 until TabIndex has been set.
        if (name.equals("TabIndex"))
            return tabIndex;

        if (name.equals("FixedLeft"))
            return toDouble(( (ChartItem) this.getView().getTag() ).fixedLeft);

        if (name.equals("FixedTop"))
            return toDouble(( (ChartItem) this.getView().getTag() ).fixedTop);

        if (name.equals("FixedHeight"))
            return toDouble(( (ChartItem) this.getView().getTag() ).fixedHeight);

        if (name.equals("FixedWidth"))
            return toDouble(( (ChartItem) this.getView().getTag() ).fixedWidth);

        // Reads the thickness from the tag, although the base setBordersThickness ignores its
        // argument, so only subclasses that store it change this value.
        if (name.equals("BordersThickness"))
            return (double) ( (ChartItem) this.getView().getTag() ).borderThickness;

        if (name.equals("Alpha"))
            return (double) getAlpha();

        return null;
    }

    public String getPropertyAsString(String name)
    {
        if (ScanFlags.honeywellSupported && ! isValidPropertyName(name))
            return null;

        if (name.equals("ID"))
            return getControl().getId();

        if (name.equals("BackgroundColor"))
            return getBackgroundColorTag();

        if (name.equals("ForegroundColor"))
            return getForegroundColor();

        if (name.equals("BordersColor"))
        {
            return ( (ChartItem) this.getView().getTag() ).borderColor;
        }

        // Formatted by String.valueOf(float), so a stored 50 reads back as "50.0".
        if (name.equals("Alpha"))
            return String.valueOf(getAlpha());

        return null;
    }

    protected String getForegroundColor()
    {
        String foregroundColor = "";
        Object tag = this.getView().getTag();
        if (tag instanceof ChartItem)
            foregroundColor = ((ChartItem) tag).foregroundColor;
        else
            reportUnsupportedAccess();
        // Falls back to the empty string when the tag is not a ChartItem and the flag is off.
        return foregroundColor;
    }

    protected String getBackgroundColorTag()
    {
        String backgroundColor = "";
        Object tag = this.getView().getTag();
        if (tag instanceof ChartItem)
            backgroundColor = ((ChartItem) tag).backgroundColor;
        else
            reportUnsupportedAccess();
        return backgroundColor;
    }

    public Date getPropertyAsDate(String name)
    {
        // Date properties are not supported by the base class; subclasses override both date
        // accessors.
        return null;
    }

    protected boolean setBordersThickness(int value)
    {
        return true;
    }

    public boolean setPropertyAsDate(String name, Date date)
    {
        return false;
    }

    protected boolean setNumberFromFormula(
        String name, List<PropertyDef> properties, Map<String, Value> values)
    {
        // Only properties declared in the control's definition are considered; if none matches the
        // name, nothing is applied and the call still reports success.
        for (PropertyDef property : properties)
            if (property.name.equals(name))
            {
                // The key joins the control id and property name, for example "btn1.Width".
                // Removing the entry consumes the result, so a second call for the same property
                // finds nothing, logs and returns false.
                Value result = values.remove(getControl().getId() + "." + property.name);
                if (result == null)
                {
                    String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();  // the method that called this one
                    Logger.logError(getClass().getSimpleName() + " " + methodName + " control: " + getControl().getId() + " null formula result for property " + name);
                    return false;
                }
                // The number goes through setPropertyAsNumber, so its return value tells whether
                // the property is one this presenter handles.
                return setPropertyAsNumber(property.name, result.number);
            }
        return true;
    }

    protected boolean setStringFromFormula(
        String name, List<PropertyDef> properties, Map<String, Value> values)
    {
        for (PropertyDef property : properties)
            if (property.name.equals(name))
            {
                Value result = values.remove(getControl().getId() + "." + property.name);
                if (result == null)
                {
                    String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();  // the method that called this one
                    Logger.logError(getClass().getSimpleName() + " " + methodName + " control: " + getControl().getId() + " null formula result for property " + name);
                    return false;
                }
                // Same consumption rule as setNumberFromFormula, but the result's text is routed
                // through setPropertyAsString.
                return setPropertyAsString(property.name, result.text);
            }
        return true;
    }

    public String getControlId()
    {
        return getControl().getId();
    }

    protected  void setTopMargin(int margin)
    {
        View view = getView();
        // The cast requires the view to sit in a RelativeLayout; setLayoutParams is needed after
        // editing the params so the view requests a new layout pass.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        lp.topMargin = margin;
        view.setLayoutParams(lp);
    }

    protected  void setLeftMargin(int margin)
    {
        View view = getView();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        lp.leftMargin = margin;
        view.setLayoutParams(lp);
    }

    protected  void setLayoutWidth(int width)
    {
        View view = getView();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        lp.width = width;
        view.setLayoutParams(lp);
    }

    protected  void setLayoutHeight(int height)
    {
        View view = getView();
        // Unlike the other three layout setters, this one does nothing when the view or its layout
        // params are missing instead of throwing.
        if (view != null)
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
            if (lp != null)
            {
                lp.height = height;
                view.setLayoutParams(lp);
            }
        }
    }

    public boolean refreshControl(boolean firstTime)
    {
        // The base presenter has nothing to refresh and always reports success.
        return true;
    }

    @Override
    public String toString()
    {
        // Lists the tag's public fields, including inherited ones, as "name : value" pairs
        // separated by two spaces; a field that cannot be read gets its name but no value.
        StringBuilder sb = new StringBuilder(" ");
        Object tag = this.getView().getTag();
        if (tag instanceof ChartItem)
            for (Field field : this.getView().getTag().getClass().getFields())
            {
                sb.append(field.getName()).append(" : ");
                try
                {
                    sb.append( field.get(tag) );
                }
                catch (IllegalAccessException ex)
                {
                    AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, "Exception thrown in toString method of Presenter  "+ ex );
                    Logger.log(1, "Exception thrown in toString method of Presenter  ", ex);
                    ex.printStackTrace();
                }
                sb.append("  ");
            }
        return sb.toString();
    }

    public void scale(LayoutScaler.Size parentSize  , boolean inDesignMode , FormScreen controlManager  , boolean buttonConstraints )
    {
        View chart = this.getView();
        
        // bordered text views never take focus
        if (chart instanceof BorderedTextView)
            chart.setFocusable(false);

        ChartItem tag = ( (ChartItem) chart.getTag() );
        // The tag must work out its geometry for the parent size and mode before its four values
        // are copied into the layout params below; reversing the order would apply stale
        // dimensions.
        tag.render(parentSize, inDesignMode ,controlManager, buttonConstraints );
        setLeftMargin(tag.getLeft(inDesignMode));
        setTopMargin(tag.getTop(inDesignMode));
        setLayoutWidth(tag.getWidth(inDesignMode));
        setLayoutHeight(tag.getHeight(inDesignMode));
        String message = String.format("Dimensions for %s  ==> Left : %d , Top : %d , Width : %d , Height : %d " , this.getControlId() ,
                tag.getLeft(inDesignMode) , tag.getTop(inDesignMode) , tag.getWidth(inDesignMode) , tag.getHeight(inDesignMode));
        AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations,  message);
        Logger.log(2, message, null);
    }

    public Animator getAnimatorForProperty(String property , final String value )
    {
        Animator animator = null;
        try
        {
            if (property.equals("Left"))
            {
                // The animator is built but not started. "left" makes ObjectAnimator call getLeft
                // for the start value and setLeft on each frame, so the tag accepts or rejects
                // every step; "12.7" animates to 12.
                animator = ObjectAnimator.ofInt(this, "left", Float.valueOf(value).intValue());
            }
            else
                if (property.equals("Top"))
                {
                    animator = ObjectAnimator.ofInt(this, "top", Float.valueOf(value).intValue());
                }
                else
                    if (property.equals("Width"))
                    {
                        animator = ObjectAnimator.ofInt(this, "width", Float.valueOf(value).intValue());
                    }
                    else
                        if (property.equals("Height"))
                        {
                            animator = ObjectAnimator.ofInt(this, "height", Float.valueOf(value).intValue());
                        }
                        else
                            if (property.equals("Alpha"))
                            {
                                // Uses the same fallback as setPropertyAsString: empty or
                                // unparseable text animates toward 100, that is fully opaque.
                                float alpha = 100.0f;
                                try
                                {
                                    if (!StringUtils.isEmpty(value))
                                        alpha = Float.parseFloat(value);
                                }
                                catch (Exception ex)
                                {
                                    Logger.logErrorThrowable(getClass().getSimpleName() + " " + getControl().getId() + " Invalid alpha formula value: " + value, ex);
                                }
                                // Animates the percentage from getAlpha to the target, with
                                // setAlpha clamping each frame into the view's range.
                                animator = ObjectAnimator.ofFloat(this, "alpha", alpha);
                            }
                            else
                                if (property.equals("BackgroundColor"))
                                {
                                    // Starts from the tag's current color and ends at the parsed
                                    // target; each frame goes through setBackgroundColor, which
                                    // drops the alpha byte and rewrites the tag string as
                                    // "#RRGGBB".
                                    animator = ValueAnimator.ofArgb(this.getBackgroundColor(), ColorUtils.parseColor(value, 0));
                                    ((ValueAnimator) animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            setBackgroundColor((Integer)animation.getAnimatedValue());
                                        }
                                    });
                                    animator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            // At the end the tag gets the exact string that was
                                            // requested instead of the last frame's hex form, so
                                            // reading BackgroundColor back returns the script's
                                            // value.
                                            Object tag = getView().getTag();
                                            try {
                                                if (tag instanceof ChartItem)
                                                    ((ChartItem) tag).backgroundColor = value;
                                                else
                                                    reportUnsupportedAccess();
                                            }  catch (Exception ex) {
                                                if (tag instanceof ChartItem)
                                                    ((ChartItem) tag).backgroundColor = "";
                                                Logger.logErrorThrowable(getClass().getSimpleName() + " " + getControl().getId() + " Invalid background color formula value: " + value, ex);
                                            }
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {
                                        }
                                    });
                                }
        }
        catch (Exception ex)
        {
            // Any failure, such as non-numeric text for Left, is logged and null is returned, as
            // it is for properties not listed above.
            Logger.log(1, String.format("Error in getting animator for %s . Exception is %s" , property , ex.getMessage()) , ex);
        }
        return animator;
    }

    public int getBackgroundColor()
    {
        // Parses the stored color string, with 0 passed as the fallback argument, so a color set
        // by name or formula is read back as an int.
        return ColorUtils.parseColor(this.getBackgroundColorTag(), 0);
    }
}
