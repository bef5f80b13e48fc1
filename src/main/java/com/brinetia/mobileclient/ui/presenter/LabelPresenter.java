/*
 * Presents a label on a bordered text view, keeping its state in a StyledItem model and exposing
 * it through named property getters and setters. The constructor applies the formula-driven
 * properties, then pushes each static style value from the label into the view. Horizontal
 * justification and vertical alignment share one gravity value, so the justification name kept in
 * model.fontName and the alignment kept in model.fontStyle are recombined whenever either changes.
 * When dialable, a tap dials the label's text.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

import java.util.Locale;
import java.util.Stack;

import app.chart.StyledItem;

import app.drawing.Logger;

import app.image.ImageResolver;

import app.controls.FCLabel;

import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.flow.VerticalAlignment;

import util.StringUtils;

public class LabelPresenter extends TextPresenter<StyledItem>
{
	private final FCLabel element;
	private BorderedTextView view;
	/**
	 * Mirrors the bordered state last applied to the view; hasBorders reads it for the Borders
	 * property.
	 */
	private boolean borders;
	private boolean dialable;
	private boolean hasClickHandler = false;

	public LabelPresenter(FCLabel elementIn, BorderedTextView viewIn, ControlContext context, Stack<Identifiable> recursiveObjects, int tabNum)
	{
		super(context, viewIn, elementIn, tabNum);
		this.element = elementIn;
		this.view = viewIn;
		view.setTag(model);
		// The context's click listener is attached only when the label defines a Click attribute.
		if (model.addAttributeFrom("Click", element, recursiveObjects))
		{
			// Remembered so that turning Dialable off restores the click handler
			hasClickHandler = true;
			view.setOnClickListener(context.getDeleteClickListener());
		}
		view.setText(TextStyleUtils.createStyledString("", TextStyleUtils.buildStyleFlags(element.isBold(), element.isItalic(), element.isUnderline())));

		this.borders = element.hasBorders();
		this.dialable = element.isDialable();

		// Evaluates the text, colour, font, border colour and alpha formulas; the result is not
		// used here.
		validateProperties(true);

		setVisible(model.isVisible(context.getFormModel().isPortrait()));
		setDialable(element.isDialable());
		setBordersThickness(element.borderThickness);
		setBorders(element.hasBorders());
		// Justification comes before vertical alignment: setJustificationValue reapplies
		// model.fontStyle, and the setVerticalAlign call at the end then installs the label's own
		// alignment.
		setJustificationValue(element.getJustification());
		setBold(element.isBold());
		setItalic(element.isItalic());
		setUnderline(element.isUnderline());
		setVerticalAlign(element.verticalAlign);
	}

	private boolean isDialable()
	{
		return this.dialable;
	}

	/**
	 * Every formula is attempted even after one fails, because &= does not short-circuit; the
	 * combined result is returned only when eval is false, otherwise the result is always true.
	 */
	private boolean validateProperties(boolean eval)
	{
		boolean result = true;

		result &= applyStringFormula("Text");
		result &= applyStringFormula("BackgroundColor");
		result &= applyStringFormula("ForegroundColor");
		result &= applyStringFormula("FontFamily");
		result &= applyNumberFormula("FontSize");
		result &= applyStringFormula("BordersColor");
		result &= applyNumberFormula("Alpha");
		if (!eval)
		{
			return result;
		}
		return true;
	}

	/**
	 * Chooses among three click behaviours: dialing when enabled, else the context's click
	 * listener if a Click attribute was found, else no click; always returns true.
	 */
	private boolean setDialable(boolean enable)
	{
		dialable = enable;

		if (enable)
		{
			view.setClickable(true);
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					String text = getText().trim();
					// Blank text does nothing; otherwise a plus is prefixed to the trimmed text,
					// e.g. " 4415550 " becomes tel:+4415550.
					if (!text.equals(""))
					{
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:+" + text));
						// When no activity handles the dial intent, the listener is removed so
						// later taps do nothing, while the dialable flag stays set.
						try
						{
							((Activity)control).startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							// Couldn't dial on this device, don't try any more! This approach
							// seems better than popping up an error every time.
							v.setOnClickListener(null);
						}
					}
				}
			});
		}
		else
		{
			if (hasClickHandler)
			{
				view.setClickable(true);
				view.setOnClickListener(control.getDeleteClickListener());
			}
			else
			{
				view.setClickable(false);
				view.setOnClickListener(null);
			}
		}
		return true;
	}

	/**
	 * Matches the lower-cased name against the alignment names; an empty or unmatched name leaves
	 * the view unchanged and still returns true.
	 */
	private boolean setJustificationByName(String justification)
	{
		// alignments: 0 = left, 1 = right, 2 = center
		if (!StringUtils.isEmpty(justification))
		{
			if (justification.toLowerCase(Locale.US).equals(AlignmentNames.alignments[0]))
			{
				setJustificationValue(0);
			}
			else if (justification.toLowerCase(Locale.US).equals(AlignmentNames.alignments[2]))
			{
				setJustificationValue(2);
			}
			else if (justification.toLowerCase(Locale.US).equals(AlignmentNames.alignments[1]))
			{
				setJustificationValue(1);
			}
		}
		return true;
	}

	/**
	 * Horizontal gravity comes from the justification name in model.fontName (left unless it
	 * equals the center or right name); vertical comes from the given name, ignoring case:
	 * positions[1] gives bottom, positions[2] centre, anything else top. E.g. center plus
	 * positions[1] gives BOTTOM | CENTER_HORIZONTAL.
	 */
	private void setVerticalAlign(String alignment)
	{
		int horizontalAlignment;
		int newAlignment = Gravity.TOP;
		if (model.fontName.equals(AlignmentNames.alignments[2]))
		{
			horizontalAlignment = Gravity.CENTER_HORIZONTAL;
		}
		else if (model.fontName.equals(AlignmentNames.alignments[1]))
		{
			horizontalAlignment = Gravity.RIGHT;
		}
		else
		{
			horizontalAlignment = Gravity.LEFT;
		}
		if (alignment.equalsIgnoreCase(VerticalAlignment.positions[1]))
		{
			newAlignment = Gravity.BOTTOM;
		}
		else if (alignment.equalsIgnoreCase(VerticalAlignment.positions[2]))
		{
			newAlignment = Gravity.CENTER_VERTICAL;
		}
		view.setGravity(newAlignment | horizontalAlignment);
		// Kept so a later justification change can reapply it and VerticalAlign can be read back.
		this.model.fontStyle = alignment;
	}

	/**
	 * Sets only horizontal gravity and records its name in model.fontName, then setVerticalAlign
	 * merges the stored vertical alignment back in; an unknown value is logged and returns false
	 * with the view untouched.
	 */
	@Override
	protected boolean setJustificationValue(int justification)
	{
		// 0 = left, 1 = right, 2 = center
		switch (justification)
		{
		case 0:
			view.setGravity(Gravity.LEFT);
			this.model.fontName = "left";
			break;
		case 2:
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			this.model.fontName = "center";
			break;
		case 1:
			view.setGravity(Gravity.RIGHT);
			this.model.fontName = "right";
			break;
		default:
			Logger.logError(this.getClass().getSimpleName() + " " + this.getControl().getId() + " Invalid justification value: "
					+ justification);
			return false;
		}

		this.setVerticalAlign(this.model.fontStyle);

		return true;
	}

	@Override
	protected StyledItem createModel(BaseControl control, int tabNum, ImageResolver<Typeface> typefaceProvider, float size)
	{
		return new StyledItem(control, tabNum, typefaceProvider, size);
	}

	@Override
	public Double getPropertyAsNumber(String property)
	{
		// Invalid names read as 0.0 instead of reaching the base class.
		if (!isValidPropertyName(property))
		{
			return 0.0;
		}

		if (property.equals("Dialable"))
		{
			return toDouble(isDialable());
		}
		if (property.equals("Borders"))
		{
			boolean nonEmpty = hasBorders();
			return toDouble(nonEmpty);
		}

		return super.getPropertyAsNumber(property);
	}

	@Override
	public String getPropertyAsString(String property)
	{
		// Returns the stored name rather than deriving it from the view's gravity as TextPresenter
		// does.
		if (property.equals("Justification"))
		{
			return this.model.fontName;
		}
		if (property.equals("VerticalAlign"))
		{
			return this.model.fontStyle;
		}
		return super.getPropertyAsString(property);
	}

	@Override
	protected final boolean hasBorders()
	{
		return borders;
	}

	@Override
	protected final BaseControl getControl()
	{
		return element;
	}

	@Override
	protected boolean setBordersColor(String color)
	{
		// White is passed as the parser's fallback; the model keeps the string as given.
		view.setBorderColor(ColorUtils.parseColor(color, Color.WHITE));
		this.model.borderColor = color;
		return true;
	}

	/**
	 * The eval argument is ignored: formulas are always reapplied and true returned.
	 */
	@Override
	public final boolean refreshControl(boolean eval)
	{
		return validateProperties(true);
	}

	@Override
	protected final boolean setBorders(boolean borders)
	{
		this.borders = borders;
		view.setBordered(borders);
		return true;
	}

	@Override
	public boolean setPropertyAsNumber(String property, Double num)
	{
		if (!isValidNumberProperty(property, num))
		{
			return false;
		}

		if (property.equals("Dialable"))
		{
			return setDialable(toBoolean(num));
		}

		if (property.equals("Borders"))
		{
			return setBorders(toBoolean(num));
		}
		return super.setPropertyAsNumber(property, num);
	}

	@Override
	public boolean setPropertyAsString(String property, String value)
	{
		if (!isValidPropertyName(property))
		{
			return false;
		}

		if (property.equals("Justification"))
		{
			return setJustificationByName(value);
		}
		if (property.equals("VerticalAlign"))
		{
			setVerticalAlign(value);
			return true;
		}
		return super.setPropertyAsString(property, value);
	}

	@Override
	protected boolean setBordersThickness(int thickness)
	{
		view.setBorderThickness(thickness);
		this.model.borderThickness = thickness;
		// Left padding equals the thickness so text starts inside the left border; the other sides
		// get none.
		view.setPadding(thickness, 0, 0, 0);
		return true;
	}
}
