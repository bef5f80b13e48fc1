package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.DensityUtil;
import app.dialog.FormPanel;

/** The type Dsi edit text.
 * The DSIEditText and DSIEditText_TextInput are companion classes. The DSIEditText class is the
 * container holding the text input and a bar code scan button.
 *
 */
public class DSIEditText extends LinearLayout {

    /**
     * The Key listening.
     */
    public boolean keyListening = false;
    private boolean scanOnly = false;
    private String inputSource = "default";

    /**
     * The current form session.
     */
    public FormPanel formSession;

    /**
     * Indicates if the border is currently viewed on the layout
     */
    private boolean borderShown = false;

    /**
     * The current color of the layout border
     */
    private int borderColor = 0x00000000;
    /**
     * The current thickness of the layout border
     */
    private int borderThickness = 1;

    private final Path borderPath = new Path();

    private Paint borderPaint = new Paint();

    /**
     * The Visible rect.
     */
    Rect visibleRect = new Rect();

    /** The textInput is the control in which an end user places the keyboard focus in order to edit a field.
     * This usually means it's a form field that needs data entered into it, may be a single or multi line input text.
     */
    DSIEditText_TextInput textInput;

    /**
     * Indicator to regulate calls to the <em>textChangedListener</em> and
     * <em>keyPressListener</em> callbacks.
     */
    public boolean callbacksEnabled = true;

    /**
     * Indicates that a key press has already been handled.
     */
    public boolean keyPressHandled = false;

    /**
     * The Bar code button.
     */
    Button barCodeButton;

    /**
     * Instantiates a new Dsi edit text.
     *
     * @param context the context
     */
    public DSIEditText(Context context){
        super(context, null);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children directly to this container;
        // the layout must contain the two ids looked up below.
        inflater.inflate(R.layout.dsi_edit_text, this, true);


        barCodeButton = (Button) findViewById(R.id.buttonBarCodeLaunchZXing);
        textInput = findViewById(R.id.editTextBarCodeTextInput);
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Gives the inner input a back-reference to this container.
        textInput.setParentControl(this);

        // The scan button starts hidden; setBarCodeButtonVisible(true) shows it.
        barCodeButton.setVisibility(GONE);
        // Tagging the button with this control lets its click handler find the field it belongs
        // to.
        barCodeButton.setTag(this);

        this.setOrientation(LinearLayout.HORIZONTAL);

    }

    /**
     * Return the first child of the given container as an EditText
     * @see EditText
     * @param editText the edit text
     * @return the edit text
     */
    public static EditText getEditText(ViewGroup editText) {
        return (EditText) editText.getChildAt(0);
    }

    /**
     * Make bar code button visible.
     *
     * @param visible the visible
     */
    public void setBarCodeButtonVisible(boolean visible) {
        // Any call, even with false, marks the source as scannable, and nothing here sets it back.
        this.inputSource = "scannable";
        this.barCodeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Remove border.
     */
    public void removeBorder() {
        textInput.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.statelist_edittext_text_input_no_border));
        borderShown = false;
        setBackgroundDrawable(null);
    }

    /**
     * Sets whether the key press and text change callbacks of the text input are suppressed.
     *
     * @param interceptFlag the intercept flag
     */
    public void setInterceptKeys(boolean interceptFlag) {
        this.callbacksEnabled = !interceptFlag;
        // true stops the inner input from forwarding key presses and text changes to its
        // listeners.
        textInput.suppressCallbacks = interceptFlag;
    }

    /**
     * Is scan only.
     *
     * @return the boolean
     */
    public boolean isScanOnly() {
        return scanOnly;
    }

    /**
     * Is in a scan only mode or has a scannable input source.
     *
     * @return the boolean
     */
    public boolean isScanMode() {
        return this.scanOnly || this.inputSource == "scannable";
    }

    /**
     * Sets the height of the text input to wrap its content.
     */
    public void wrapTextInputHeight() {
        // Throws ClassCastException if the input's layout params are not LinearLayout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textInput.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        textInput.setLayoutParams(params);
    }

    @Override
    public Drawable getBackground() {
        // Returns the inner input's background, so callers see the drawable set by addBorder() or
        // removeBorder(), not this container's.
        return this.textInput.getBackground();
    }

    /**
     * Gets input source.
     *
     * @return the input source
     */
    public String getInputSource() {
        return this.inputSource;
    }

    /**
     * Gets input type.
     *
     * @return the input type
     */
    public int getInputType() {
        return this.textInput.getInputType();
    }

    /**
     * Gets text.
     *
     * @return the text
     */
    public String getText() {
        return this.textInput.getText().toString();
    }

    /**
     * Gets text size.
     *
     * @return the text size
     */
    public float getTextSize() {
        return this.textInput.getTextSize();
    }

    /**
     * Gets typeface.
     *
     * @return the typeface
     */
    public Typeface getTypeface() {
        return this.textInput.getTypeface();
    }

    /**
     * Get current vertical padding inside control's bounds
     *
     * @return int pixel value for padding
     */
    public int getVerticalPadding() {
        // Sum in pixels of inner and outer top and bottom padding; for example 4 + 4 on the input
        // and 1 + 1 here gives 10.
        return this.textInput.getPaddingTop() + this.textInput.getPaddingBottom() + this.getPaddingTop() + this
                .getPaddingBottom();
    }

    /**
     * Sets numeric key listener.
     */
    public void setNumericKeyListener() {
        // Accepts digits plus comma, period and minus; the position or count of these characters
        // is not checked.
        textInput.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
    }

    /**
     * Request focus for the user input on this control
     *
     */
    public void requestTextFocus() {
        textInput.requestFocus();
    }

    @Override
    public boolean isEnabled() {
        // Enabled state is read from the inner input, matching setEnabled(), which changes only
        // the input.
        return this.textInput.isEnabled();
    }

    /**
     * Sets text size value.
     *
     * @param unit      the unit
     * @param sizeValue the size value
     */
    public void setTextSizeValue(int unit, float sizeValue) {
        this.textInput.setTextSize(unit, sizeValue);
    }

    /**
     * Add border.
     */
    public void addBorder() {
        textInput.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.statelist_edittext_text_input_border));
        borderShown = true;
        // The container gets the border drawable while the input gets the bordered state list;
        // onDraw() strokes the rounded outline on top.
        setBackgroundResource(R.drawable.border);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (borderShown && (borderThickness >= 1)) {
            // The default color is fully transparent, so the stroke is invisible until
            // setBorderColor() is called.
            borderPaint.setColor(borderColor);
            // Padding equals the thickness in raw pixels, while the stroke width is converted from
            // dp.
            setPadding(borderThickness, borderThickness, borderThickness, borderThickness);
            borderPaint.setStrokeWidth(
                    DensityUtil.dpToPx(borderThickness));

            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setDither(true);
            borderPaint.setAntiAlias(true);

            this.getLocalVisibleRect(visibleRect);
            borderPath.reset();
            borderPath.addRoundRect(new RectF(visibleRect),
                    10.0f,
                    10.0f,
                    Path.Direction.CW);
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors only the inner input; this container's background is left as it is.
        textInput.setBackgroundColor(color);
    }

    /**
     * Sets bar code on click listener.
     *
     * @param value the value
     */
    public void setBarCodeOnClickListener(OnClickListener value) {
        // Shares the button's single click listener with setLaunchScannerOnClickListener();
        // whichever is called last wins.
        barCodeButton.setOnClickListener(value);
    }

    /**
     * Sets border color.
     *
     * @param value the value
     */
    public void setBorderColor(int value) {
        borderColor = value;
        invalidate();
    }

    /**
     * Sets border thickness.
     *
     * @param value the value
     */
    public void setBorderThickness(int value) {
        borderThickness = value;
        invalidate();
    }

    /**
     * Sets current form session.
     *
     * @param session the session
     */
    public void setCurrentFormSession(FormPanel session) {
        formSession = session;
        // Both this container and its input hold the same session.
        this.textInput.formSession = session;
    }

    /**
     * Sets data wedge listener.
     *
     * @param listener the listener
     */
    public void setDataWedgeListener(OnFocusChangeListener listener) {

        // Goes through the overridden setOnFocusChangeListener(), so the listener fires on focus
        // changes of the inner input.
        this.setOnFocusChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean value) {
        // The superclass is not called, so the container itself stays enabled and only the input
        // changes.
        textInput.setEnabled(value);
    }

    @Override
    public void setGravity(int value) {
        textInput.setGravity(value);
    }

    /**
     * Sets input type.
     *
     * @param value the value
     */
    public void setInputType(int value) {
        textInput.setInputType(value);
    }

    /**
     * Sets key press handled flag.
     *
     * @param value the value
     */
    public void setKeyPressHandledFlag(boolean value) {
        keyPressHandled = value;
        // Keeps this flag and the input's copy in step.
        textInput.keyPressHandled = value;
    }

    /**
     * Sets launch scanner on click listener.
     *
     * @param value the value
     */
    public void setLaunchScannerOnClickListener(OnClickListener value) {
        barCodeButton.setOnClickListener(value);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener value) {
        // Registered on the inner input, not on this container.
        textInput.setOnFocusChangeListener(value);
    }

    /**
     * Sets on key press listener.
     *
     * @param value the value
     */
    public void setOnKeyPressListener(DSIEditText_TextInput.KeyPressListener value) {
        textInput.setOnKeyPressListener(value);
    }

    /**
     * Sets on text changed listener.
     *
     * @param value the value
     */
    public void setOnTextChangedListener(DSIEditText_TextInput.TextChangedListener value) {
        textInput.setOnTextChangedListener(value);
    }

    /**
     * Change Field to support masking user input
     *
     * @param isOn the is on
     */
    public void setPasswordModeOn(boolean isOn) {
        if (isOn) {
            // Passing false leaves any current transformation in place; masking is not removed.
            textInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Sets the scan flag on this field because it is read-only, i.e. cannot be "typed into"
     * by the user.
     *
     * @param value the value
     */
    public void setScanOnly(boolean value) {
        scanOnly = value;
        // Scan-only disables typing by disabling the input; clearing it enables the input again.
        textInput.setEnabled(!value);
    }

    /***
     * Sets the tag value (e.g. DataBinding item path) for this control
     *
     * @param value the value
     */
    @Override
    public void setTag(Object value) {
        super.setTag(value);
        // Mirrored on the input so handlers that receive the input view can read the same tag.
        textInput.setTag(value);
    }

    /***
     * Sets the text and then moves the cursor to its end
     *
     * @param value the value
     */
    public final void setText(final CharSequence value) {
        textInput.setText(value);
        // The cursor move is posted so it runs after the current message; value must not be null,
        // since its length is read when the runnable runs.
        textInput.post(new Runnable() {
            @Override
            public void run() {
                textInput.setSelection(value.length());
            }
        });
    }

    /**
     * Sets text color.
     *
     * @param value the value
     */
    public void setTextColor(int value) {
        textInput.setTextColor(value);
    }

    /**
     * Sets typeface.
     *
     * @param value the value
     */
    public void setTypeface(Typeface value) {
        textInput.setTypeface(value);
    }

    /**
     * Sets text.
     *
     * @param value the value
     */
    public void setText(String value) {
        // A String argument resolves to this overload rather than the CharSequence one, so the
        // cursor is not moved to the end.
        this.textInput.setText(value);
    }
}
