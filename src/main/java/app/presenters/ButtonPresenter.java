/*
 * Presents a ButtonControl through a DSIImageButton. The constructor copies border, click, image,
 * visibility, formula-driven text properties, border thickness and alignment from the control onto
 * the view and the ButtonData model. Afterwards, reads and writes by property name go through the
 * get/set overrides. These answer button-specific names from the model and pass every other name
 * to TextPresenter. The ImageItem in imageData is also stored in the control session's
 * controlStyles under the control id, so later image source or placement changes alter that shared
 * entry.
 */
package app.presenters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import app.chart.ButtonData;
import app.controls.ButtonControl;
import app.core2.ImageItem;
import flow.UserAction;
import app.drawing.ScanFlags;
import app.flow.Alignment;
import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.flow.VerticalAlignment;
import app.image.ImageResolver;
import app.image.ImageSource;
import formula.Value;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.presenter.TextPresenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIImageButton;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

import java.util.Stack;

public class ButtonPresenter extends TextPresenter<ButtonData> {
	/**
	 * Image label, placement index and resolved thumbnail; this same instance is the one put into
	 * the session's controlStyles map.
	 */
	private ImageItem imageData;
	private DSIImageButton button;
	private ButtonControl buttonControl;
	
	public ButtonPresenter(ButtonControl theModel, DSIImageButton theView, ControlContext theContext, 
                Stack<Identifiable> theControlsHierarchy, int theOordinal) { 
		super(theContext, theView, theModel, theOordinal);
		buttonControl = theModel;
		button = theView;
		theView.setTag(model);
		
		model.borders = (theModel.hasBorders());
		
		final ControlContext context = theContext;
		// The click listener is attached only when addAttribute reports the Press attribute for
		// this control.
		if (model.addAttribute("Press", theModel)) {
			button.setOnClickListener(context.getBackClickListener());
		}
		// Starts from an empty styled string with all three style flags false, before the Text
		// formula is applied below.
		theView.setText(TextStyleUtils.createStyledString("", TextStyleUtils.buildStyleFlags(false, false, false)));
		
		imageData = new ImageItem();
		imageData.count = theModel.getImageCount();
		
		theContext.getControlSession().controlStyles.put(theModel.id, this.imageData);
		
		// Without an ImageSource value, no image is loaded here and imageData.label stays unset.
		Value value = theModel.takeValue("ImageSource", AppMain.controller);
		
		if(value != null) {
			imageData.label = value.text;
			loadImage(theView, imageData);
		}
		
		setVisible(model.isVisible(theContext.getFormModel().isPortrait()));
		// Passing true makes the result always true, so a failing formula does not affect
		// construction.
		validateTextProperties(true);

		setBordersThickness(theModel.borderThickness);
		setBorders(theModel.hasBorders());
		setGravityByName(theModel.justification);
		// model.justification must be set before applyJustification, because that method reads it
		// to choose the horizontal gravity.
		model.justification = theModel.justification;
		applyJustification(theModel.verticalAlign);
	}
	
	
	private void applyImage(DSIImageButton theView, ImageItem theData) {
		try {
			theView.setImage(theData.thumbnail);
			theView.setPlacement(theData.count);
			// Alignment.alignments is indexed by the placement count; any exception here,
			// including an out-of-range index, is printed and swallowed after whichever setters
			// already ran.
			model.imagePlacement = Alignment.alignments[theData.count];
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies each formula in turn; because &= always evaluates its right side, one failing
	 * formula does not skip the rest, and with check true the method returns true regardless.
	 */
	private boolean validateTextProperties(boolean check) {
		boolean valid  = true;
		valid &= applyStringFormula("Text");
		valid &= applyStringFormula("BackgroundColor");
		valid &= applyStringFormula("ForegroundColor");
		valid &= applyStringFormula("FontFamily");
		valid &= applyNumberFormula("FontSize");
		valid &= applyStringFormula("BordersColor");
	    valid &= applyNumberFormula("Alpha");
		return check ? true : valid;
	}
	

	private void loadImage(DSIImageButton theView, ImageItem theData) {
		// The label is unquoted before resolving, while model.imageSource keeps it as given; the
		// redx drawable source is passed alongside, with resources taken from control cast to
		// Activity.
		theData.thumbnail = control.getControlStyle().resolve(UserAction.unquote(theData.label), new ImageSource(R.drawable.redx, ((Activity) control).getResources()), theData);
		model.imageSource = theData.label;
		applyImage(theView, theData);
	}
	
	/**
	 * Horizontal gravity comes from model.justification compared case-sensitively with
	 * AlignmentNames (index 2 center, index 1 right, otherwise left), vertical from the argument
	 * compared case-insensitively with VerticalAlignment (index 1 bottom, index 2 center,
	 * otherwise top); for example alignments[1] with positions[2] gives RIGHT | CENTER_VERTICAL.
	 */
	private void applyJustification(String theJustification) {
		int justification = Gravity.LEFT, gravity;
		int textJustification;
		if (model.justification.equals(AlignmentNames.alignments[2])) {
			justification = Gravity.CENTER_HORIZONTAL;
		}
		else if(model.justification.equals(AlignmentNames.alignments[1])) {
			justification = Gravity.RIGHT;
		}
		
        if(theJustification.equalsIgnoreCase(VerticalAlignment.positions[1])) {
            textJustification = Gravity.BOTTOM;
        }
        else if(theJustification.equalsIgnoreCase(VerticalAlignment.positions[2])) {
            textJustification = Gravity.CENTER_VERTICAL;
        }
        else {
            textJustification = Gravity.TOP;
        }
        gravity = justification | textJustification;
		button.setGravity(gravity);
		// Storing the vertical value lets a later Justification change recombine it with the new
		// horizontal gravity.
		model.verticalAlignment = theJustification;
	}
	
	@Override 
	protected ButtonData createModel(BaseControl theControl, int theOrdinal, ImageResolver<Typeface> theFontResolver, float theFontScale) {
		return new ButtonData(theControl, theOrdinal, theFontResolver, theFontScale);
	}
	
	
	@Override
	public String getPropertyAsString(String propertyName) {
		// Names are validated here only when that scan flag is set; otherwise any name reaches the
		// checks below.
		if(ScanFlags.honeywellSupported && !isValidPropertyName(propertyName)) {
			return null;
		}
		
		if(propertyName.equals("ImageSource")) {
			return model.imageSource;
		}
		else if(propertyName.equals("ImagePlacement")) {
			return model.imagePlacement;
		}
		else if(propertyName.equals("Justification")) {
			return model.justification;
		}
		else if(propertyName.equals("VerticalAlign")) {
		    return model.verticalAlignment;
        }
		return super.getPropertyAsString(propertyName);
	}
	@Override
	public Double getPropertyAsNumber(String propertyName) {
		// Unknown names read as 0.0 rather than null.
		if(!isValidPropertyName(propertyName)) {
			return 0.0;
		}
		else if(propertyName.equals("Borders")) {
			return toDouble(model.borders);
		}
		else if(propertyName.equals("LockAspectRatio")) {
			return Double.valueOf(buttonControl.lockAspectRatio ? 1.0 : 0.0);
		}
		 return super.getPropertyAsNumber(propertyName);
	}
	
	@Override
	protected BaseControl getControl() { 
		return buttonControl;
	}
	
	@Override
	protected void setBackgroundColorString(String theValue) {
		// The state-list background is installed first so the color filter below applies to it.
		button.applyStateListBackground();
		// Null or empty input leaves 0, which equals Color.TRANSPARENT; parseColor is also given
		// Color.TRANSPARENT as its fallback.
		int backColor = 0;
		if(theValue != null && theValue.length() > 0) {
			backColor = ColorUtils.parseColor(theValue, Color.TRANSPARENT);
		}
		// Any transparent result is stored as "#00000000", so an empty input reads back as that
		// string instead of empty.
		if(backColor == Color.TRANSPARENT){
		    model.backgroundColor = "#00000000";
		}
		else {
		    model.backgroundColor = theValue;
		}
		
		Drawable d = button.getBackground();
		// MULTIPLY tints the current background drawable by the color, and the drawable is set
		// back after setBackgroundColor.
		d.setColorFilter(new PorterDuffColorFilter(backColor, PorterDuff.Mode.MULTIPLY));
		button.setBackgroundColor(backColor);
		button.setBackgroundDrawable(d);
		// Reapplies the border because the background was just replaced.
		setBorders(model.borders);
	}
	
	@Override
	protected boolean setBordersColor(String theValue) {
		// Unparsable colors fall back to white on the view, while the raw string is what reads
		// return.
		button.setBorderColor(ColorUtils.parseColor(theValue, Color.WHITE));
		model.borderColor = theValue;
		return true;
	}
	
	@Override
	protected final boolean setBorders(boolean theValue) {
		model.borders = theValue;
		if(theValue) {
			button.applyBorderBackground();
		}
		else {
			button.applyNoBorder();
		}
		return true;
	}
	
	@Override
	public boolean setPropertyAsNumber(String propertyName, Double theValue) {
		if(!isValidNumberProperty(propertyName, theValue)) {
			return false;
		}
		else if(propertyName.equals("Borders")) {
			return setBorders(toBoolean(theValue));
		}
		return super.setPropertyAsNumber(propertyName,  theValue);
	}
	
	@Override
	public boolean setPropertyAsString(String propertyName, String theValue) {
		if(!isValidPropertyName(propertyName)) {
			return false;
		}
		else if(propertyName.equals("ImageSource")) {
			imageData.label = theValue;
			loadImage(button, imageData);
			return true;
		}
		else if(propertyName.equals("ImagePlacement")) {
			// Writes the shared ImageItem, so the controlStyles entry sees the new index, while
			// the model keeps the string as given.
			imageData.count = Alignment.indexOfAlignment(theValue, true);
			button.setPlacement(imageData.count);
			model.imagePlacement = theValue;
			return true;
		}
		else if(propertyName.equals("BackgroundColor")) {
		    setBackgroundColorString(theValue);
            return true;
		}
		else if(propertyName.equals("Justification")) {
			// Justification is stored lowercased only when setGravityByName accepts it, and
			// vertical gravity is then recombined with the stored vertical alignment; a rejected
			// value returns false and leaves the model unchanged.
			if(setGravityByName(theValue)) {
				model.justification = theValue.toLowerCase();
				applyJustification(model.verticalAlignment);
				return true;
			}
			return false;
		}
		else if(propertyName.equals("VerticalAlign")) {
		    // Always returns true, because applyJustification accepts any string and treats
		    // unknown values as top.
		    applyJustification(theValue);
            return true;
        }
		return super.setPropertyAsString(propertyName, theValue);
	}

	
	@Override
	protected boolean setBordersThickness(int theValue) {
		button.setBorderThickness(theValue);
		model.borderThickness = theValue;
		return true;
	}

}
