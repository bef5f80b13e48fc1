package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import app.dialog.FormPanel;

/***
 * There are two parts to each DSIEditText. This class is the embedded text input of a
 * DSIEditText, which forwards key presses and text changes to its listeners.
 *
 */
public class DSIEditText_TextInput extends AppCompatEditText {

    /**
     * Back-reference to the owning container, set by its constructor; null until then.
     */
    private DSIEditText parentControl = null;
    /**
     * The Suppress callbacks.
     */
    public boolean suppressCallbacks = true;

    /**
     * The Key press handled.
     */
    public boolean keyPressHandled = false;

    private TextChangedListener textChangedListener = null;
    private KeyPressListener keyPressListener = null;


    public FormPanel formSession = null;

    /**
     * Instantiates a new Dsi edit text.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public DSIEditText_TextInput(Context context, @Nullable AttributeSet attrs){
        // Defaults to the platform edit text style so the input looks like a standard EditText
        // when inflated.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * Gets parent control.
     *
     * @return the parent control
     */
    public DSIEditText getParentControl() {
        return parentControl;
    }

    /**
     * Instantiates a new Dsi edit text.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public DSIEditText_TextInput(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // suppressCallbacks starts true, so no key presses are forwarded until it is cleared
        // through the parent's setInterceptKeys(false).
        if (keyPressListener != null && !suppressCallbacks) {
            keyPressListener.onKeyPress(this, event);
        }
        // The listener is told before default handling and cannot consume the key; the return
        // value always comes from the superclass.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        // The null check also covers calls made while the superclass constructor runs, before
        // field initializers set suppressCallbacks to true.
        if (textChangedListener != null && !suppressCallbacks) {
            // The listener receives this inner input, not the parent container.
            textChangedListener.onTextChanged(this);
        }
    }

    /**
     * Sets on key press listener.
     *
     * @param value the value
     */
    public void setOnKeyPressListener(KeyPressListener value) {
        keyPressListener = value;
    }

    /**
     * Sets on text changed listener.
     *
     * @param value the value
     */
    public void setOnTextChangedListener(TextChangedListener value) {
        textChangedListener = value;
    }

    /**
     * Sets parent control.
     *
     * @param parent the parent
     */
    public void setParentControl(DSIEditText parent) {
        this.parentControl = parent;
    }

    /**
     * The interface On text changed listener.
     */
    public interface TextChangedListener {
        /**
         * On text changed.
         *
         * @param textView the text view
         */
        void onTextChanged(TextView textView);
    }

    /**
     * The interface On key press listener.
     */
    public interface KeyPressListener {
        /**
         * On key press.
         *
         * @param textView the text view
         * @param event    the key event
         */
        void onKeyPress(TextView textView, KeyEvent event);
    }
}
