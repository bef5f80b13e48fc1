/*
 * Wraps an Android EditText as an editable text field inside a wire container. loadAttributes
 * registers the field's properties: colours, keyboard and return-key types, autocorrect, password,
 * multiline, action hooks, focus target and a live character count. buildLayout reads those
 * properties once to create and style the EditText, then wires the return-key, text-change and
 * focus listeners. Text lives in two places, the EditText and the "text" attribute, and the write
 * paths keep them in step. accept and getProperty map TEXT, ENCODEDTEXT (URL-encoded UTF-8) and
 * FIELDCOLOR (the background) before falling back to the superclass.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.action.Action;
import app.nodes.AttributeManager;
import app.property.ActionProperty;
import app.property.BooleanProperty;
import app.property.ColorProperty;
import app.property.ContainerProperty;
import app.property.IntegerProperty;
import app.property.ListValidatedProperty;
import app.property.Property.Access;
import app.property.StringProperty;
import app.util2.DisplayUtil;
import app.util2.Logger;
import app.wire.WireFragment;

import com.obsavio.android.container.view.WireLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class TableSource extends WireContainer {
	/**
	 * Container that receives focus when the keyboard's next key is pressed. It stays null until
	 * buildLayout resolves it from the focusnext attribute.
	 */
	WireContainer nextField = null;

	@Override
	public void accept(String propertyName, String sourceVal) {
		// For ENCODEDTEXT the value is URL-decoded first, so "a%20b" or "a+b" becomes "a b". If
		// decoding fails, the error is only logged and the text is left as it was. FIELDCOLOR is
		// stored under the background name, which getProperty also reads back for FIELDCOLOR.
		if (propertyName.equalsIgnoreCase("TEXT")) {
			setText(sourceVal);
		} else if (propertyName.equalsIgnoreCase("ENCODEDTEXT")) {
			try {
				setText(URLDecoder.decode(sourceVal, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Logger.errorFormatWithThrowable("TextField", e, "We don't support UTF-8.  Or, something has gone horribly wrong: %s", e.getMessage());
			}
		} else if (propertyName.equalsIgnoreCase("FIELDCOLOR")) {
			super.accept("background", sourceVal);
		} else {
			super.accept(propertyName, sourceVal);
		}
	}

	public TableSource(Context context) {
		super(context);
	}

	/**
	 * toString returns the lowercase token for each keyboard type. applyInputType maps each
	 * constant to an Android input-type class.
	 */
	private enum KeyboardType {
		DECIMALPAD("decimalpad"), DEFAULT("default"), NUMPAD("numberpad"), PHONEPAD("phonepad"), EMAIL("emailaddress");

		private final String s;

		private KeyboardType(String value) {
			this.s = value;
		}

		@Override
		public String toString() {
			return s;
		}

	}

	/**
	 * applyImeOptions maps each constant to an IME action. NEXT also enables the focus-forwarding
	 * listener in bindReturnKeyListener.
	 */
	private enum ReturnKeyType {
		GO("go"), SEARCH("search"), SEND("send"), DONE("done"), NEXT("next");

		private final String s;

		private ReturnKeyType(String value) {
			this.s = value;
		}

		@Override
		public String toString() {
			return s;
		}

	}

	/**
	 * Starts as this field and may be replaced by getFocusTargetContainer. Focus actions read
	 * their attribute relative to it, run against it and take its variables.
	 */
	private WireContainer focusContainer = this;

	@Override
	public void loadAttributes() {
		super.loadAttributes();
		// Each colour property pushes its new value straight to the EditText, so a later write
		// repaints the field without a rebuild.
		PropertyMap.add(new ColorProperty("color", Access.ReadWrite, 0xff000000) {
			@Override
			public void setValue(Integer value) {
				super.setValue(value);
				editText.setTextColor(value);
			}
		});
		PropertyMap.add(new ColorProperty("background", Access.ReadWrite, 0x00000000) {
			@Override
			public void setValue(Integer value) {
				super.setValue(value);
				editText.setBackgroundColor(value);
			}
		});
		PropertyMap.add(new ColorProperty("placeholdercolor", Access.ReadWrite, 0xff888888) {
			@Override
			public void setValue(Integer value) {
				super.setValue(value);
				editText.setHintTextColor(value);
			}
		});
		// The default of -1 means no limit, because setCharacterLimit only installs a filter for
		// positive values.
		PropertyMap.add(new IntegerProperty("characterlimit", Access.ReadOnly, -1) {});
		PropertyMap.add(new ListValidatedProperty<KeyboardType>("kbtype", Access.ReadOnly, KeyboardType.DEFAULT, KeyboardType.values()));
		PropertyMap.add(new ListValidatedProperty<ReturnKeyType>("returnkeytype", Access.ReadOnly, ReturnKeyType.DONE, ReturnKeyType.values()));
		PropertyMap.add(new BooleanProperty("autocorrect", Access.ReadOnly, true));
		PropertyMap.add(new BooleanProperty("password", Access.ReadOnly, false));
		PropertyMap.add(new BooleanProperty("multiline", Access.ReadWrite, false));

		PropertyMap.add(new ActionProperty("onreturnkeypressed", Access.ReadOnly, this));
		PropertyMap.add(new ActionProperty("onchange", Access.ReadOnly, this));
		PropertyMap.add(new StringProperty("onreturnkeypressedtarget", Access.ReadOnly));
		PropertyMap.add(new ContainerProperty("focusnext", Access.ReadOnly, getParentContainer()));
		// The count is computed from the EditText's current length on each read, and is 0 before
		// the field exists.
		PropertyMap.add(new IntegerProperty("count", Access.ReadOnly) {
			@Override
			public Integer getValue() {
				if (editText == null)
					return 0;
				return editText.getText().length();
			}
		});
	}

	/**
	 * A null or unknown alignment falls to LEFT here and to CENTER_VERTICAL below. For example,
	 * "center" with a null valignment gives CENTER_HORIZONTAL | CENTER_VERTICAL.
	 */
	private int horizontalGravity(String alignment) {
		if ("right".equals(alignment)) {
			return Gravity.RIGHT;
		} else if ("center".equals(alignment)) {
			return Gravity.CENTER_HORIZONTAL;
		} else {
			return Gravity.LEFT;
		}
	}

	private int verticalGravity(String alignment) {
		if ("top".equals(alignment)) {
			return Gravity.TOP;
		} else if ("bottom".equals(alignment)) {
			return Gravity.BOTTOM;
		} else {
			return Gravity.CENTER_VERTICAL;
		}
	}

	private void runFocusAction(boolean hasFocus) {
		String focusAction = getFocusActionString(hasFocus);
		if (focusAction != null) {
			runCaptureAction(focusAction);
		}
	}

	/**
	 * The presence of ongotfocus or onlostfocus is checked on this field, but the value is read
	 * relative to focusContainer. Each event picks only the attribute that matches its direction,
	 * so a null result means nothing runs.
	 */
	private String getFocusActionString(boolean hasFocus) {
		String focusAction = null;
		if (getAttribute("ongotfocus") != null && hasFocus) {
			focusAction = getFocusActionStringForGotFocus();
		} else if (getAttribute("onlostfocus") != null && !hasFocus) {
			focusAction = getFocusActionStringForLostFocus();
		}
		return focusAction;
	}

	/**
	 * Exceptions are logged rather than thrown, so a failing focus action does not break focus
	 * handling.
	 */
	private void runCaptureAction(String focusAction) {
		try {
			getRootView().getActionManager().runActionByNameWithTarget(focusAction, focusContainer, focusContainer.getVariables(), this);
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("TextField", e, "There was an error running capture action %s: %s.", focusAction, e.getMessage());
		}

	}

	/**
	 * Works in two modes. With an onreturnkeypressed action, DONE, GO, SEARCH and SEND run that
	 * action, while NEXT runs it and then moves focus to nextField. Without an action, a
	 * focus-only listener is installed, and only when returnkeytype is NEXT and nextField is
	 * already set. Returning true consumes the key; returning false, including after a failed
	 * action, leaves the system default in place.
	 */
	private void bindReturnKeyListener() {
		final Action onReturnKeyPressedAction = (Action) PropertyMap.getValue("onreturnkeypressed");
		boolean isReturnKeyTypeNext = ReturnKeyType.NEXT == PropertyMap.getValue("returnkeytype");
		if (onReturnKeyPressedAction != null) {
			// The target is resolved once, when the listener is bound, so a later change to
			// onreturnkeypressedtarget is not seen.
			final WireContainer target = findContainerByPath(PropertyMap.getString("onreturnkeypressedtarget"));
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int id, KeyEvent event) {
					markInteraction();
					if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_SEARCH
							|| id == EditorInfo.IME_ACTION_SEND) {
						try {
							getRootView().getActionManager().runActionWithVariables(onReturnKeyPressedAction, TableSource.this, null, target);
							return true;
						} catch (Exception e) {
							Logger.errorFormatWithThrowable("TextField", e, "Couldn't run onreturnkeypressed action: %s.", e.getMessage());
						}
						return false;
					} else if (id == EditorInfo.IME_ACTION_NEXT) {
						try {
							getRootView().getActionManager().runActionWithVariables(onReturnKeyPressedAction, TableSource.this, null, target);
							if (nextField != null) {
								View currentFocus = nextField;
								if (currentFocus != null) {
									currentFocus.requestFocus();
								}
							}
							return true;
						} catch (Exception e) {
							Logger.errorFormatWithThrowable("TextField", e, "Couldn't run onreturnkeypressed action: %s.", e.getMessage());
						}
					}
					return false;
				}
			});
		} else if (isReturnKeyTypeNext && nextField != null) {
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int id, KeyEvent event) {
					markInteraction();
					if (id == EditorInfo.IME_ACTION_NEXT) {
						if (nextField != null) {
							View currentFocus = nextField;
							if (currentFocus != null) {
								currentFocus.requestFocus();
							}
						}
						return true;
					}
					return false;
				}
			});
		}

	}

	/**
	 * isText permits text variations and flags; isNumber permits the numeric password variation.
	 * Example: EMAIL with password gives TYPE_CLASS_TEXT with the variation bits cleared and
	 * PASSWORD set, which drops the email variation. NUMPAD with password gives TYPE_CLASS_NUMBER
	 * | TYPE_NUMBER_VARIATION_PASSWORD. PHONEPAD sets neither flag, so password, autocorrect and
	 * multiline all leave it unchanged.
	 */
	private void applyInputType() {
		if (editText != null) {
			KeyboardType kbType = (KeyboardType) PropertyMap.getValue("kbtype");

			if (kbType == null)
				kbType = KeyboardType.DEFAULT;

			int type = InputType.TYPE_CLASS_TEXT;
			boolean isText = false;
			boolean isNumber = true;
			switch (kbType) {
			case EMAIL:
				type = type | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				isText = true;
				isNumber = false;
				break;
			case NUMPAD:
				type = InputType.TYPE_CLASS_NUMBER;
				break;
			case PHONEPAD:
				type = InputType.TYPE_CLASS_PHONE;
				isNumber = false;
				break;
			case DECIMALPAD:
				type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			default:
				isText = true;
				isNumber = false;
				break;

			}

			if (isText && !PropertyMap.getBoolean("autocorrect")) {
				type = type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			}

			// Password takes precedence over multiline, so a password field never gets the
			// multi-line flag.
			if (PropertyMap.getBoolean("password")) {
				if (isText)
					type = (type & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				else if (isNumber)
					type = type | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			} else {
				if (isText && PropertyMap.getBoolean("multiline"))
					type = type | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			}

			editText.setInputType(type);
		}
	}

	/**
	 * Called from buildLayout after nextField and focusContainer are resolved, because the
	 * return-key binding tests nextField when it runs.
	 */
	private void setupListeners() {
		bindReturnKeyListener();
		setupChangeListener();
		setupFocusListener();
	}

	/**
	 * Fires on both gaining and losing focus, syncs the EditText's own focus, and then runs the
	 * matching focus action.
	 */
	private void setupFocusListener() {
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				markInteraction();
				if (hasFocus && editText != null) {
					editText.requestFocus();
				} else if (!hasFocus) {
					editText.clearFocus();
				}
				runFocusAction(hasFocus);
			}
		});
	}

	/**
	 * A missing value falls back to DONE. Because buildLayout calls this after its focusnext
	 * handling, this setting replaces the DONE that was set when nextField is the field itself.
	 */
	private void applyImeOptions() {
		ReturnKeyType returnKey = (ReturnKeyType) PropertyMap.getValue("returnkeytype");

		if (returnKey == null)
			returnKey = ReturnKeyType.DONE;

		switch (returnKey) {
		case GO:
			editText.setImeOptions(EditorInfo.IME_ACTION_GO);
			break;
		case DONE:
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			break;
		case NEXT:
			editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			break;
		case SEARCH:
			editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			break;
		case SEND:
			editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
			break;

		}
	}

	/**
	 * Installed only when an onchange action exists. The early return skips callbacks on empty
	 * text where start, before and count are all zero. The action runs only when the new text
	 * differs from the stored "text" attribute. The attribute is updated first, so the action sees
	 * the new value.
	 */
	private void setupChangeListener() {
		final Action onChangeAction = (Action) PropertyMap.getValue("onchange");

		if (onChangeAction != null) {
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					markInteraction();
					if (TextUtils.isEmpty(s) && start == 0 && before == 0 && count == 0)
						return;

					if (!TextUtils.equals(getAttributeManager().getAttribute("text", TableSource.this), s)) {
						try {
							getAttributeManager().setAttribute("text", s.toString());
							getRootView().getActionManager().runActionWithVariables(onChangeAction, TableSource.this, null, TableSource.this);
						} catch (Exception e) {
							Logger.errorFormatWithThrowable("TextField", e, "Couldn't run onchange action %s: %s.", onChangeAction, e.getMessage());
						}
					}

				}
			});
		}

	}

	private String getFocusActionStringForGotFocus() {
		return getAttributeManager().getAttribute("ongotfocus", focusContainer);
	}

	private String getFocusActionStringForLostFocus() {
		return getAttributeManager().getAttribute("onlostfocus", focusContainer);
	}

	// Registers this field with the root view and resolves the container that receives focus actions.
	private void getFocusTargetContainer() {
		getRootView().activeTextField = this;
		String focusContainerPath = null;
		if (focusContainer.getAttribute("gotfocustarget") != null)
			focusContainerPath = focusContainer.getAttributeManager().getAttribute("gotfocustarget", focusContainer);
		else if (focusContainer.getAttribute("lostfocustarget") != null) {
			focusContainerPath = focusContainer.getAttributeManager().getAttribute("lostfocustarget", focusContainer);
		}
		if (focusContainerPath != null) {
			focusContainer = findContainerByPath(focusContainerPath);
		}
	}

	/**
	 * Replaces any existing input filters with a single length filter, so a limit of 10 caps input
	 * at 10 characters. Zero or negative values leave the filters untouched.
	 */
	private void setCharacterLimit(Integer value) {
		if (value > 0 && editText != null) {
			InputFilter[] inputFilters = { new InputFilter.LengthFilter(value) };
			editText.setFilters(inputFilters);
		}
	}

	private EditText editText;

	/**
	 * Runs the return-key action without a key event. It returns true on success, and false after
	 * logging a failure.
	 */
	public boolean runReturnKeyAction() {
		Action onReturnKeyPressedAction = (Action) PropertyMap.getValue("onreturnkeypressed");

		WireContainer target = findContainerByPath(PropertyMap.getString("onreturnkeypressedtarget"));
		try {
			getRootView().getActionManager().runActionWithVariables(onReturnKeyPressedAction, this, null, target);
			return true;
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("TextField", e, "Couldn't run onreturnkeypressed action: %s.", e.getMessage());
			return false;
		}
	}

	@Override
	public void applyState() {
	}

	/**
	 * Copies the live text into the attribute before the superclass handles rotation, so the
	 * rebuilt field can restore it. Empty text is not copied, so the attribute keeps its earlier
	 * value.
	 */
	@Override
	public void runDeviceRotateAction() {
		// grab current settings
		String currentText = getText();
		if (currentText != null && !currentText.isEmpty())
			getAttributeManager().setAttribute("text", currentText);
		super.runDeviceRotateAction();
	}

	/**
	 * Reads the live field once it is built, and otherwise the stored attribute.
	 */
	String getText() {
		if (editText != null)
			return editText.getText().toString();
		else
			return getAttributeManager().getAttribute("text", this);
	}

	public EditText getTextView() {
		return editText;
	}

	@Override
	public void applyOnLoad(Map<String, String> viewData) {
		editText.setHint(getAttributeManager().getAttribute("placeholder", this));
	}

	@Override
	public void buildLayout() {
		super.buildLayout();

		if (editText == null) {
			editText = new EditText(WireFragment.activity);
			editText.setLayoutParams(new WireLayout.LayoutParams(WireLayout.LayoutParams.FILL_PARENT, WireLayout.LayoutParams.WRAP_CONTENT));

			AttributeManager attributeManager = getAttributeManager();
			// load all pre-given properties
			String font = attributeManager.getAttribute("font", this);
			String text = attributeManager.getAttribute("text", this);
			String size = attributeManager.getAttribute("size", this);
			String alignment = attributeManager.getAttribute("alignment", this);
			String valignment = attributeManager.getAttribute("valignment", this);
			String leftInset = attributeManager.getAttribute("leftinset", this);
			String rightInset = attributeManager.getAttribute("rightinset", this);
			String placeholder = attributeManager.getAttribute("placeholder", this);

			if (text != null)
				editText.setText(text);
			else
				editText.setText("");

			if (placeholder != null)
				editText.setHint(placeholder);
			else
				editText.setHint("");

			// setTextSize(float) takes scaled pixels. A missing or unparseable size keeps the
			// default of 12.
			float fontSize = 12f;

			if (size != null) {
				try {
					fontSize = Float.parseFloat(size);
				} catch (Exception e) {
					Logger.errorFormatWithThrowable("TextField", e, "Invalid value for Font. Only numeric values are supported: %s", e.getMessage());
					fontSize = 12f;
				}
			}

			editText.setTextSize(fontSize);

			// fieldcolor wins over background: its value is copied into the background property so
			// both names agree. When neither is set, the field is transparent (0).
			if (attributeManager.hasAttribute("background") && !attributeManager.hasAttribute("fieldcolor")) {
				editText.setBackgroundColor(PropertyMap.getInteger("background"));
			} else {
				if (attributeManager.hasAttribute("fieldcolor")) {
					String fieldColor = attributeManager.getAttribute("fieldcolor", this);
					PropertyMap.setStringValue("background", fieldColor);
					editText.setBackgroundColor(PropertyMap.getInteger("background"));
				} else {
					editText.setBackgroundColor(0);
				}

			}

			if (attributeManager.hasAttribute("color")) {
				editText.setTextColor(PropertyMap.getInteger("color"));
			} else {
				editText.setTextColor(0xff000000);
			}

			// currentText, when present, overrides the text applied above.
			if (attributeManager.hasAttribute("currentText")) {
				editText.setText(getAttributeManager().getAttribute("currentText", this));
			}

			// Insets are given in dp or as a percentage of the field width
			int leftInsetAsInt = 0;
			int rightInsetAsInt = 0;
			if (leftInset != null) {
				int leftInsetPercentLoc = leftInset.indexOf('%');

				// A percentage is taken of the container's layout width. For example, "25%" with a
				// width of 400 gives 25 * 0.01 * 400 = 100 px. A '%' at index 0 is not > 0, so
				// that value goes to the dp branch.
				if (leftInsetPercentLoc > 0) {
					String percentAsString = leftInset.substring(0, leftInsetPercentLoc);
					float percent = (float) (Integer.parseInt(percentAsString) * 0.01);
					leftInsetAsInt = (int) (percent * getLayoutParams().width);
				} else {
					leftInsetAsInt = DisplayUtil.dpToPx(Integer.parseInt(leftInset));
				}

			}
			if (rightInset != null) {
				int rightInsetPercentLoc = rightInset.indexOf('%');

				if (rightInsetPercentLoc > 0) {
					String percentAsString = rightInset.substring(0, rightInsetPercentLoc);
					float percent = (float) (Integer.parseInt(percentAsString) * 0.01);
					rightInsetAsInt = (int) (percent * getLayoutParams().width);
				} else {
					rightInsetAsInt = DisplayUtil.dpToPx(Integer.parseInt(rightInset));
				}

			}

			// Only the horizontal insets become padding; top and bottom padding are always set to
			// 0.
			editText.setPadding(leftInsetAsInt, 0, rightInsetAsInt, 0);

			editText.setLayoutParams(new WireLayout.LayoutParams(WireLayout.LayoutParams.FILL_PARENT, WireLayout.LayoutParams.WRAP_CONTENT));

			// The field takes the container's layout width and height, both in its params and as
			// its measured size.
			editText.getLayoutParams().height = getLayoutParams().height;
			editText.getLayoutParams().width = getLayoutParams().width;

			editText.setHeight(getLayoutParams().height);
			editText.setWidth(getLayoutParams().width);
			String focusPath = getAttribute("focusnext");
			// If focusnext points back to this field, it is the last field in the chain and gets
			// DONE. Otherwise its id becomes the forward-focus target.
			nextField = findContainerByPath(focusPath);
			if (nextField == this) {
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			} else if (nextField != null) {
				editText.setNextFocusForwardId(nextField.getId());
			}

			getFocusTargetContainer();
			setupListeners();
			applyImeOptions();
			// Applies the colours from their properties, which overrides the earlier hasAttribute
			// branch for the text colour.
			editText.setTextColor(PropertyMap.getInteger("color"));
			editText.setHintTextColor(PropertyMap.getInteger("placeholdercolor"));
			applyInputType();
			int gravity = horizontalGravity(alignment) | verticalGravity(valignment);
			editText.setGravity(gravity);

			int characterLimit = PropertyMap.getInteger("characterlimit");
			setCharacterLimit(characterLimit);

			// A null font falls back to the "sans" family.
			if (font != null) {
				editText.setTypeface(Typeface.create(font, Typeface.NORMAL));
			} else {
				editText.setTypeface(Typeface.create("sans", Typeface.NORMAL));
			}

			// An Android view with a parent cannot be added again, so the field is detached first.
			// Its WireLayout params are saved and set again after addView.
			WireLayout.LayoutParams layoutParams = (WireLayout.LayoutParams) editText.getLayoutParams();
			ViewGroup parent = (ViewGroup) editText.getParent();
			if (parent != null)
				parent.removeView(editText);

			addView(editText);
			editText.setLayoutParams(layoutParams);

		}

		setLayoutBuilt(true);
	}

	/**
	 * Injecting a field here makes buildLayout skip creation and styling, because editText is no
	 * longer null.
	 */
	public void setTextView(EditText textView) {
		this.editText = textView;
	}

	@Override
	public String getProperty(String propertyName) {
		if ("TEXT".equalsIgnoreCase(propertyName)) {
			return getText();
		} else if ("ENCODEDTEXT".equalsIgnoreCase(propertyName)) {
			try {
				return URLEncoder.encode(getText(), "UTF-8").replaceAll("\\+", "%20");
			} catch (UnsupportedEncodingException e) {
				Logger.errorFormatWithThrowable("TextField", e, "We don't support UTF-8.  Or, something has gone horribly wrong: %s", e.getMessage());
				return "";
			}
		} else if ("FIELDCOLOR".equalsIgnoreCase(propertyName)) {
			return super.getProperty("background");
		} else {
			return super.getProperty(propertyName);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (editText != null) {
			if (!enabled) {
				editText.setInputType(InputType.TYPE_NULL);
			} else {
				applyInputType();
			}

			editText.setEnabled(enabled);
			editText.setFocusable(enabled);
			editText.setFocusableInTouchMode(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * The field is written before the attribute. The change listener therefore compares against
	 * the old attribute, so a differing value still runs onchange.
	 */
	void setText(String sourceVal) {
		if (editText != null) {
			editText.setText(sourceVal);
		}
		getAttributeManager().setAttribute("text", sourceVal);
	}
}
