package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

/**
 * A value picker: a "+" button over a text field over a "-" button. The value steps through a
 * range (wrapping at either end), optionally shown as names, and keeps stepping at the set speed
 * while a button is held. A value typed into the field (id timepicker_input) is taken when the
 * field loses focus or its action key is pressed; one outside the range is refused.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangeListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter2 {
		String toString(int value);
	}

	/** Shows a value with at least two digits: 7 gives "07". */
	public static final Formatter2 FORMATTER = new Formatter2() {
		@Override
		public String toString(int value) {
			return String.format(java.util.Locale.US, "%02d", value);
		}
	};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final EditText input;
	private final Button incrementButton;
	private final Button decrementButton;

	private int start = 0;
	private int end = 200;
	private int current;
	private String[] displayedValues;
	private Formatter2 formatter;
	private OnChangeListener listener;
	private long speed = 300;
	private int repeatStep;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if (repeatStep != 0) {
				changeCurrent(current + repeatStep);
				handler.postDelayed(this, speed);
			}
		}
	};

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		incrementButton = newButton(context, "+", 1);
		input = new EditText(context);
		input.setId(R.id.timepicker_input);
		input.setGravity(Gravity.CENTER);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateInput();
				}
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				validateInput();
				return false;
			}
		});
		decrementButton = newButton(context, "-", -1);

		addView(incrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(decrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		current = start;
		updateView();
	}

	private Button newButton(Context context, String label, final int step) {
		Button button = new Button(context);
		button.setText(label);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				validateInput();
				changeCurrent(current + step);
			}
		});
		button.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				validateInput();
				repeatStep = step;
				handler.post(repeater);
				return true;
			}
		});
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					stopRepeating();
				}
				return false;
			}
		});
		return button;
	}

	private void stopRepeating() {
		repeatStep = 0;
		handler.removeCallbacks(repeater);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public void setFormatter(Formatter2 formatter) {
		this.formatter = formatter;
		updateView();
	}

	/** How many milliseconds apart the steps come while a button is held. */
	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public void setRange(int start, int end) {
		setRange(start, end, null);
	}

	/** The range, with a name for each value (displayedValues[0] for start), or null for numbers. */
	public void setRange(int start, int end, String[] displayedValues) {
		this.displayedValues = displayedValues;
		this.start = start;
		this.end = end;
		current = start;
		updateView();
		input.setInputType(displayedValues == null ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
	}

	public void setDEFAULT_MIN(int min) {
		this.start = min;
		if (current < min) {
			current = min;
			updateView();
		}
	}

	public int getDEFAULT_MIN() {
		return start;
	}

	public void setDEFAULT_MAX(int max) {
		this.end = max;
		if (current > max) {
			current = max;
			updateView();
		}
	}

	public void setCurrent(int value) {
		if (value < start || value > end) {
			throw new IllegalArgumentException("Value " + value + " is outside " + start + ".." + end);
		}
		current = value;
		updateView();
	}

	public int getCurrent() {
		return current;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			stopRepeating();
		}
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		input.setEnabled(enabled);
	}

	/** Moves to a value, wrapping past either end of the range, and tells the listener. */
	private void changeCurrent(int value) {
		if (value > end) {
			value = start;
		} else if (value < start) {
			value = end;
		}
		int previous = current;
		current = value;
		updateView();
		if (listener != null && previous != current) {
			listener.onChanged(this, previous, current);
		}
	}

	private String format(int value) {
		if (displayedValues != null && value - start >= 0 && value - start < displayedValues.length) {
			return displayedValues[value - start];
		}
		return formatter != null ? formatter.toString(value) : String.valueOf(value);
	}

	private void updateView() {
		input.setText(format(current));
		input.setSelection(input.getText().length());
	}

	private void validateInput() {
		String text = input.getText().toString().trim();
		if (text.length() == 0) {
			updateView();
			return;
		}
		int value = Integer.MIN_VALUE;
		if (displayedValues != null) {
			for (int i = 0; i < displayedValues.length; i++) {
				if (displayedValues[i].equalsIgnoreCase(text)) {
					value = start + i;
					break;
				}
			}
		}
		if (value == Integer.MIN_VALUE) {
			try {
				value = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				updateView();
				return;
			}
		}
		if (value < start || value > end) {
			updateView();
			return;
		}
		if (value != current) {
			changeCurrent(value);
		}
	}
}
