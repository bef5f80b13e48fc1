/*
 * Binds a TextView to a typed control model for text-based presenters: the model comes from the
 * subclass's createModel, its text style is kept in step with the view, and text, font, style,
 * justification and colour properties are read and written by name, with any other name passed to
 * the base presenter. Style setters touch the view only when the text style reports a change. Bad
 * numeric or string input is logged, and some setters still return true afterwards.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.Locale;

import app.chart.ControlModel;

import app.drawing.Logger;

import app.image.ImageResolver;

import app.flow.AlignmentNames;
import app.flow.BaseControl;

/**
 * This is an abstract Presenter for TextView based controls.
 */
public abstract class TextPresenter<T extends ControlModel> extends Presenter
{
	private TextView textView;
	protected T model;

	public TextPresenter(ControlContext context, TextView textViewIn, BaseControl control, int tabNum)
	{
		super(context);
		this.textView = textViewIn;
		ImageResolver<Typeface> typefaceProvider = context.getTypefaceProvider();
		// createModel runs from this constructor, before any subclass constructor body, so
		// implementations can rely only on their arguments; the view's text size is passed through
		// TextStyle.pxToSp for the model.
		this.model = createModel(control, tabNum, typefaceProvider, TextStyle.pxToSp(textView.getTextSize(), textView.getContext()));
		boolean en = model.isEnabled(context.getFormModel().isPortrait());
		this.textView.setEnabled(en);
	}

	protected abstract T createModel(BaseControl control, int tabNum, ImageResolver<Typeface> typefaceProvider, float pxToSp);

	protected boolean isBold()
	{
		return this.model.textStyle.isBold();
	}

	protected int getGravity()
	{
		return this.textView.getGravity();
	}

	protected boolean isItalic()
	{
		return this.model.textStyle.isItalic();
	}

	protected String getJustification()
	{
		// alignments: 0 = left, 1 = right, 2 = center
		int gravity = getGravity();
		// LEFT's bits are tested first; RIGHT shares only one of them, so it falls through. E.g.
		// CENTER_VERTICAL | RIGHT (0x15) fails the left test, its horizontal bits 0x05 are not
		// CENTER_HORIZONTAL's 0x01, and it matches RIGHT; gravity with no horizontal bits returns
		// null.
		if ((gravity & Gravity.LEFT) == Gravity.LEFT)
		{
			return AlignmentNames.alignments[0];
		}
		else if (((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER) || ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL))
		{
			return AlignmentNames.alignments[2];
		}
		else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
		{
			return AlignmentNames.alignments[1];
		}
		else
		{
			return null;
		}
	}

	protected String getText()
	{
		return this.textView.getText().toString();
	}

	protected float getFontSize()
	{
		return model.textStyle.getSize();
	}

	protected boolean isUnderline()
	{
		return this.model.textStyle.isUnderlined();
	}

	/**
	 * The typeface is rebuilt only when textStyle reports the flag changed; the same pattern holds
	 * for italic and font family, and all three always return true.
	 */
	protected boolean setBold(boolean bold)
	{
		if (this.model.textStyle.setBold(bold))
		{
			textView.setTypeface(this.model.textStyle.getTypeface());
		}

		return true;
	}

	protected boolean setFontFamily(String name)
	{
		if (this.model.textStyle.setFontFamily(name))
		{
			textView.setTypeface(this.model.textStyle.getTypeface());
		}

		return true;
	}

	protected boolean setForegroundColor(int color)
	{
		textView.setTextColor(color);
		return true;
	}

	protected boolean setGravity(int gravity)
	{
		this.textView.setGravity(gravity);
		return true;
	}

	protected boolean setItalic(boolean italic)
	{
		if (this.model.textStyle.setItalic(italic))
		{
			textView.setTypeface(this.model.textStyle.getTypeface());
		}

		return true;
	}

	/**
	 * Can return false for an invalid value (0 = left, 1 = right, 2 = center).
	 */
	protected boolean setJustificationValue(int justification)
	{
		// Each valid value also centres the text vertically, unlike the numeric Justification
		// property.
		switch (justification)
		{
		case 0:
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			break;
		case 2:
			textView.setGravity(Gravity.CENTER);
			break;
		case 1:
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			break;
		default:
			Logger.logError(this.getClass().getSimpleName() + " " + this.getControl().getId() + " Invalid justification value: "
					+ justification);
			return false;
		}

		return true;
	}


	/**
	 * Case-insensitive match against the alignment names; anything else is logged and returns
	 * false without touching gravity.
	 */
	protected boolean setGravityByName(String justification)
	{
		if (justification.equalsIgnoreCase(AlignmentNames.alignments[0]))
		{
			return setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		else if (justification.equalsIgnoreCase(AlignmentNames.alignments[2]))
		{
			return setGravity(Gravity.CENTER);
		}
		else if (justification.equalsIgnoreCase(AlignmentNames.alignments[1]))
		{
			return setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}

		Logger.logError(this.getClass().getSimpleName() + " " + this.getControl().getId() + " Invalid gravity value: " + justification);
		return false;
	}

	protected boolean setText(String str)
	{
		// Passing through textStyle.underline applies the current underline setting to new text.
		this.textView.setText(this.model.textStyle.underline(str));
		return true;
	}

	protected boolean setFontSize(int size)
	{		
		if (this.model.textStyle.setSize(size))
		{
			// Size and its unit both come from the text style.
			textView.setTextSize(model.textStyle.getSizeUnit(), model.textStyle.getSize());
		}
		return true;	
	}

	protected boolean setUnderline(boolean underline)
	{

		if (this.model.textStyle.setUnderlined(underline))
		{
			// Existing text is re-rendered only when there is some; empty text is styled on its
			// next setText.
			if (this.textView.getText().length() > 0)
			{
				this.textView.setText(this.model.textStyle.underline(this.textView.getText().toString()));
			}
		}

		return true;
	}

	@Override
	public Double getPropertyAsNumber(String property)
	{
		if (property.equals("Bold"))
		{
			return toDouble(isBold());
		}
		if (property.equals("Italic"))
		{
			return toDouble(isItalic());
		}
		if (property.equals("Underline"))
		{
			return toDouble(isUnderline());
		}
		return super.getPropertyAsNumber(property);
	}

	@Override
	public String getPropertyAsString(String property)
	{
		if (property.equals("Text"))
		{
			return getText();
		}
		if (property.equals("FontFamily"))
		{
			return this.model.textStyle.getFontFamily();
		}
		if (property.equals("FontSize"))
		{
			// Font size is reported as a whole number, truncating any fraction.
			return Integer.toString((int)getFontSize());
		}
		if (property.equals("Justification"))
		{
			return getJustification();
		}
		else
		{
			return super.getPropertyAsString(property);
		}
	}

	@Override
	public final View getView()
	{
		return this.textView;
	}

	@Override
	public boolean setPropertyAsNumber(String property, Double num)
	{
		if (property.equals("FontSize"))
		{
			// intValue truncates, e.g. 12.7 becomes 12; a negative size is logged and ignored, yet
			// true is still returned.
			if (num >= 0)
			{
				return setFontSize(num.intValue());
			}
			else
			{
				Logger.logError(String.format(Locale.US, "%s %s Invalid font size value: %f",
						this.getClass().getSimpleName(), this.getControl().getId(), num));
			}
			return true;			
		}
		else if (property.equals("Bold"))
		{
			return setBold(toBoolean(num));
		}
		else if (property.equals("Italic"))
		{
			return setItalic(toBoolean(num));
		}
		else if (property.equals("Underline"))
		{
			return setUnderline(toBoolean(num));
		}
		else if (property.equals("Justification"))
		{
			// 0 = left, 1 = right, 2 = center
			int value = toInt(num);
			// Sets horizontal gravity alone, dropping vertical centring except for center, which
			// uses CENTER for both axes; other values are logged and return false.
			switch (value)
			{
			case 0:
				return setGravity(Gravity.LEFT);
			case 2:
				return setGravity(Gravity.CENTER);
			case 1:
				return setGravity(Gravity.RIGHT);
			default:
				Logger.logError(String.format(Locale.US, "%s %s Invalid gravity value: %f",
						this.getClass().getSimpleName(), this.getControl().getId(), num));
				return false;
			}
		}
		else
		{
			return super.setPropertyAsNumber(property, num);
		}
	}

	@Override
	public boolean setPropertyAsString(String property, String value)
	{
		if (property.equals("FontFamily"))
		{
			return setFontFamily(value);
		}
		else if (property.equals("FontSize"))
		{
			try
			{
				// Integer.valueOf takes only whole numbers, so "12.5" is logged as invalid; both
				// invalid cases still return true.
				int fontSize = Integer.valueOf(value);
				if (fontSize >= 0)
				{
					return setFontSize(fontSize);
				}
				else
				{
					Logger.logError(this.getClass().getSimpleName() + " " + this.getControl().getId() + " Invalid font size: "
							+ value);
				}
			}
			catch (NumberFormatException e)
			{
				Logger.logErrorThrowable(this.getClass().getSimpleName() + " " + this.getControl().getId() + " Invalid font size: "
						+ value, e);
			}
			return true;
		}
		else if (property.equals("Text"))
		{
			return setText(value);
		}
		else if (property.equals("Justification"))
		{
			return setGravityByName(value);
		}
		else if (property.equals("ForegroundColor"))
		{
			try
			{
				// If parsing or applying throws, the text turns white and true is returned without
				// the string step below.
				if (!setForegroundColor(ColorUtils.parseColor(value, Color.WHITE)))
				{
					return false;
				}
			}
			catch (Exception e)
			{
				setForegroundColor(Color.WHITE);
				Logger.logErrorThrowable(this.getClass().getSimpleName() + " " + this.getControl().getId()
						+ " Invalid foreground color value: "
						+ value, e);
				return true;
			}
			
			try
			{
				// The raw string is also handed to the String overload; if that throws, it is
				// called again with an empty string and the error logged, still returning true.
				if (!setForegroundColor(value))
				{
					return false;
				}
			}
			catch (Exception e)
			{
				setForegroundColor("");
				Logger.logErrorThrowable(this.getClass().getSimpleName() + " " + this.getControl().getId()
						+ " Invalid foreground color formula value: "
						+ value, e);
				return true;
			}
			return true;
		}
		else
		{
			return super.setPropertyAsString(property, value);
		}
	}
}
