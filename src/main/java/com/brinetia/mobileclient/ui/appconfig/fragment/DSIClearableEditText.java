/*
 * A compound view that inflates a text field and a clear button into itself and relays the text to
 * one ValueChangeWatcher. The button is visible only while the field has text, and pressing it
 * empties the field. Every text change made after the watcher is set reaches it through
 * afterTextChanged.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.R;

public class DSIClearableEditText extends RelativeLayout {

	public interface ValueChangeWatcher {
		public void onValueChanged(String newValue);
	}

	EditText editField;
	Button clearButton;
	ValueChangeWatcher valueWatcher;
	LayoutInflater inflater = null;

	/**
	 * This two-argument form is the constructor layout inflation calls for a view declared in XML.
	 */
	public DSIClearableEditText(Context context, AttributeSet attrs){
		super(context,attrs);
		initView();
	}

	private void setupClearButton() {
		clearButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Emptying the field also fires afterTextChanged, so a watcher hears the empty
				// value there and again in the call below.
				editField.setText("");
				if(valueWatcher != null){
					valueWatcher.onValueChanged(editField.getText().toString());
				}

			}
		});
	}

	private void initView() {
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the inflated children are added to this layout, so findViewById
		// on this view also finds them.
		View view = inflater.inflate(R.layout.appconfig_clearable_edit_text, this, true);
		editField = (EditText) view.findViewById(R.id.clearable_edit);
		clearButton = (Button) findViewById(R.id.clearable_button_clear);
		// Starts hidden; onTextChanged shows it once the field holds at least one character.
		clearButton.setVisibility(View.INVISIBLE);
		setupClearButton();
		setupTextWatcher();
	}

	private void setupTextWatcher() {
		editField.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable edit) {
				// Skipped while no watcher is set, so text set before setValueChangeWatcher is not
				// reported.
				if(edit != null && valueWatcher != null){
					valueWatcher.onValueChanged(edit.toString());
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length() > 0)
					clearButton.setVisibility(View.VISIBLE);
				else
					clearButton.setVisibility(View.INVISIBLE);

			}
		});
	}

	/**
	 * @return the text of the editField
	 */
	public Editable getText() {
		return editField.getText();
	}

	/**
	 * Sets the text and moves the cursor position to the end of the text
	 * present.
	 * @param text the text to set
	 */
	public void setText(String text) {
		editField.setText(text);
		// Moves the cursor after the last character.
		editField.setSelection(text.length());
	}

	/**
	 * @param valueWatcher the valueWatcher to set
	 */
	public void setValueChangeWatcher(ValueChangeWatcher valueWatcher) {
		this.valueWatcher = valueWatcher;
	}
}
