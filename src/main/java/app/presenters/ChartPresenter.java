/*
 * Connects a ChartSpec to a ChartView. The constructor wraps the spec in a ChartConfig holding
 * every styling value, binds both to the view, and builds a ChartData adapter from the spec's data
 * source and formula references. Property reads return ChartConfig fields. Property writes update
 * the matching field, push it to the view's title, label or axis font object, and call the view
 * update for that part. refreshControl rebuilds the formula series, reapplies the style formulas
 * and refreshes the view; title, label and axis font sizes live in barWidth, lineWidth and
 * pointSize.
 */
package app.presenters;

import android.view.View;

import app.chart.ChartConfig;
import app.controls.ChartSpec;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.listdata.ChartData;
import app.listdata.ChartException;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ChartView;
import com.brinetia.mobileclient.ui.view.ControlContext;
import util.StringUtils;

import java.util.Stack;

public class ChartPresenter extends Presenter {
	private ChartView view;
	private ChartSpec model;
	/**
	 * Styling state shared with the view through bindChartModel and the view tag.
	 */
	private ChartConfig data;
	/**
	 * Kept even when the constructor returns early, so refreshControl can still build series from
	 * it.
	 */
	private ChartData chartAdapter;
	
	public ChartPresenter(ChartSpec theModel, ChartView theView, ControlContext theContext, Stack<Identifiable> theControlsHierarchy, int theOrdinal) {
		super(theContext);
		view = theView;
		model = theModel;
		data = new ChartConfig(theModel, theOrdinal);
		
		view.setTag(data);
		
		// Visibility and enabled state are chosen for the form's current orientation.
		setVisible(data.isVisible(theContext.getFormModel().isPortrait()));
		setEnabled(data.isEnabled(theContext.getFormModel().isPortrait()));
		theView.bindChartModel(theModel, data);
		chartAdapter = new ChartData(theModel.dataSource, theModel.titleValue.ref, theModel.categoryTitleValue.ref, theModel.valuesTitleValue.ref, theModel.seriesValue.ref, 
				                     theModel.valuesValue.ref, theModel.categorySequenceValue.ref, theModel.categoryLabelsValue.ref, theModel.recordFilterValue.ref, theModel.statusFilterValue.ref);
		// When the titles cannot be evaluated, the adapter is not attached to the view and the
		// style formulas are not applied here; refreshControl applies them once a series build
		// succeeds.
		if(!chartAdapter.evaluateTitles()) {
			return;
		}

		theView.setChartDataAdapter(chartAdapter);
		checkFontProperties();
	}
	
	/**
	 * Applies every styling formula in a fixed order: title, label and axis fonts, borders color,
	 * background, the ten series colors, then Alpha. Results are ignored, so one failing formula
	 * does not stop the rest.
	 */
	private void checkFontProperties() {
		applyStringFormula("TitleFontFamily"); 
		applyStringFormula("TitleForegroundColor");
		applyNumberFormula("TitleFontSize");
		applyStringFormula("LabelFontFamily");
		applyStringFormula("LabelForegroundColor");
		applyNumberFormula("LabelFontSize");
		applyStringFormula("AxisFontFamily");
		applyStringFormula("AxisForegroundColor");
		applyNumberFormula("AxisFontSize");
		applyStringFormula("BordersColor");
		applyStringFormula("BackgroundColor");
		applyStringFormula("Color1");
		applyStringFormula("Color2");
		applyStringFormula("Color3");
		applyStringFormula("Color4");
		applyStringFormula("Color5");
		applyStringFormula("Color6");
		applyStringFormula("Color7");
		applyStringFormula("Color8");
		applyStringFormula("Color9");
		applyStringFormula("Color10");
		applyNumberFormula("Alpha");
	}
	
	@Override
	public Double getPropertyAsNumber(String propertyName) {
		// No name validation here; names not listed fall through to Presenter.
		if(propertyName.equals("TitleBold")) {
			return toDouble(data.titleBold);
		}
		else if(propertyName.equals("TitleItalic")) {
			return toDouble(data.titleItalic);
		}
		else if(propertyName.equals("TitleUnderline")) {
			return toDouble(data.titleUnderline);
		}
		else if(propertyName.equals("TitleFontSize")) {
			// The title font size is read from barWidth, as the setters store it.
			return Double.valueOf(data.barWidth);
		}
		else if(propertyName.equals("LabelBold")) {
			return toDouble(data.labelBold);
		}
		else if(propertyName.equals("LabelItalic")) {
			return toDouble(data.labelItalic);
		}
		else if(propertyName.equals("LabelUnderline")) {
			return toDouble(data.labelUnderline);
		}
		else if(propertyName.equals("LabelFontSize")) {
			// The label font size is read from lineWidth.
			return Double.valueOf(data.lineWidth);
		}
		else if(propertyName.equals("AxisBold")) {
			return toDouble(data.axisBold);
		}
		else if(propertyName.equals("AxisItalic")) {
			return toDouble(data.axisItalic);
		}
		else if(propertyName.equals("AxisUnderline")) {
			return toDouble(data.axisUnderline);
		}
		else if(propertyName.equals("AxisFontSize")) {
			// The axis font size is read from pointSize.
			return Double.valueOf(data.pointSize);
		}
		else if(propertyName.equals("Borders")) {
			return toDouble(data.borders);
		}
		else if(propertyName.equals("HorizontalGridVisible")) {
			return toDouble(data.horizontalGridVisible);
		}
		else if(propertyName.equals("VerticalGridVisible")) {
			return toDouble(data.verticalGridVisible);
		}
		return super.getPropertyAsNumber(propertyName);
	}
	
	@Override
	public String getPropertyAsString(String propertyName) {
		
		if(propertyName.equals("TitleFontFamily")) {
			String value = data.titleFontFamily;
			// A null or empty family reads back as "default" rather than empty.
			return value == null || value.length() == 0 ? "default" : value;
		}
		else if(propertyName.equals("TitleForegroundColor")) {
			return data.titleForegroundColor;
		}
		else if(propertyName.equals("LabelFontFamily")) {
			String value = data.labelFontFamily;
			return value == null || value.length() == 0 ? "default" : value;
		}
		else if(propertyName.equals("LabelForegroundColor")) {
			return data.labelForegroundColor;
		}
		else if(propertyName.equals("AxisFontFamily")) {
			String value = data.axisFontFamily;
			return value == null || value.length() == 0 ? "default" : value;
		}
		else if(propertyName.equals("AxisForegroundColor")) {
			return data.axisForegroundColor;
		}
		else if(propertyName.equals("TitleFontSize")) {
			// Sizes return as the text of a double, for example 14.0 gives "14.0".
			return String.valueOf(data.barWidth);
		}
		else if(propertyName.equals("LabelFontSize")) {
			return String.valueOf(data.lineWidth);
		}
		else if(propertyName.equals("AxisFontSize")) {
			return String.valueOf(data.pointSize);
		}
		else if(propertyName.equals("Color1")) {
			// ColorN maps to colors[N - 1], so Color1 is index 0 and Color10 is index 9.
			return data.colors[0];
		}
		else if(propertyName.equals("Color2")) {
			return data.colors[1];
		}
		else if(propertyName.equals("Color3")) {
			return data.colors[2];
		}
		else if(propertyName.equals("Color4")) {
			return data.colors[3];
		}
		else if(propertyName.equals("Color5")) {
			return data.colors[4];
		}
		else if(propertyName.equals("Color6")) {
			return data.colors[5];
		}
		else if(propertyName.equals("Color7")) {
			return data.colors[6];
		}
		else if(propertyName.equals("Color8")) {
			return data.colors[7];
		}
		else if(propertyName.equals("Color9")) {
			return data.colors[8];
		}
		else if(propertyName.equals("Color10")) {
			return data.colors[9];
		}
		return super.getPropertyAsString(propertyName);
	}

	@Override
	public View getView() { 
		return view;
	}
	
	@Override
	protected BaseControl getControl() { 
		return model;
	}
	
	@Override
	protected boolean setBordersColor(String theValue) {
		// The string is stored without parsing, then the view border is redrawn.
		data.borderColor = theValue;
		view.updateBorder();
		return true;
	}
	
	@Override
	public boolean refreshControl(boolean isCalculated) {
		try {
			if(chartAdapter.buildFormulaSeries()) {
				// Style formulas are reapplied before refresh so the redraw uses current values.
				checkFontProperties();
				view.refresh();
				return true;
			}
			return false;
		}
		catch(ChartException exception) {
			view.showMessage(exception.getMessage());
			return true;
		}
	}
	
	
	@Override
	protected boolean setBorders(boolean theValue) {
		data.borders = theValue;
		view.updateBorder();
		return true;
	}
	
	@Override
	public boolean setPropertyAsNumber(String propertyName, Double theValue) {
		// Unknown names are rejected before any config field changes.
		if(!isValidPropertyName(propertyName)) {
			return false;
		}
		else if(propertyName.equals("TitleBold")) {
			// Flags become true only for exactly 1.0, so 0.5 or 2.0 both give false.
			data.titleBold = theValue == 1.0;
			// Title changes go to the title font object and updateTitle; label changes use
			// applyPlotStyles, and axis changes use applyLabelStyles.
			view.getTitleFontProperties().setBold(data.titleBold);
			view.updateTitle();
			return true;
		}
		else if(propertyName.equals("TitleItalic")) {
			data.titleItalic = theValue == 1.0;
			view.getTitleFontProperties().setItalic(data.titleItalic);
			view.updateTitle();
			return true;
		}
		else if(propertyName.equals("TitleUnderline")) {
			data.titleUnderline = theValue == 1.0;
			view.getTitleFontProperties().setUnderline(data.titleUnderline);
			view.updateTitle();
			return true;
		}
		else if(propertyName.equals("TitleFontSize")) {
			// Zero or negative sizes fall back to 14.0; for example -3 stores 14.0.
			data.barWidth =	theValue > 0.0 ? theValue : 14.0;
			view.getTitleFontProperties().setSize(data.barWidth);
			view.updateTitle();
			return true;
		}
		else if(propertyName.equals("LabelBold")) {
			data.labelBold = theValue == 1.0;
			view.getLabelFontProperties().setBold(data.labelBold);
			view.applyPlotStyles();
			return true;
		}
		else if(propertyName.equals("LabelItalic")) {
			data.labelItalic = theValue == 1.0;
			view.getLabelFontProperties().setItalic(data.labelItalic);
			view.applyPlotStyles();
			return true;
		}
		else if(propertyName.equals("LabelUnderline")) {
			data.labelUnderline = theValue == 1.0;
			view.getLabelFontProperties().setUnderline(data.labelUnderline);
			view.applyPlotStyles();
			return true;
		}
		else if(propertyName.equals("LabelFontSize")) {
			// Same fallback for the label size, kept in lineWidth.
			data.lineWidth = theValue > 0.0 ? theValue : 14.0;
			view.getLabelFontProperties().setSize(data.lineWidth);
			view.applyPlotStyles();
			return true;
		}
		else if(propertyName.equals("AxisBold")) {
			data.axisBold = theValue == 1.0;
			view.getAxisFontProperties().setBold(data.axisBold);
			view.applyLabelStyles();
			return true;
		}
		else if(propertyName.equals("AxisItalic")) {
			data.axisItalic = theValue == 1.0;
			view.getAxisFontProperties().setItalic(data.axisItalic);
			view.applyLabelStyles();
			return true;
		}
		else if(propertyName.equals("AxisUnderline")) {
			data.axisUnderline = theValue == 1.0;
			view.getAxisFontProperties().setUnderline(data.axisUnderline);
			view.applyLabelStyles();
			return true;
		}
		else if(propertyName.equals("AxisFontSize")) {
			// Same fallback for the axis size, kept in pointSize.
			data.pointSize = theValue > 0.0 ? theValue : 14.0;
			view.getAxisFontProperties().setSize(data.pointSize);
			view.applyLabelStyles();
			return true;
		}
		else if(propertyName.equals("HorizontalGridVisible")) {
		    // Grid visibility is stored, passed to the view, then the grid lines are rebuilt.
		    data.horizontalGridVisible = theValue == 1.0;
            view.setHorizontalGridVisible(data.horizontalGridVisible);
            view.updateGridLines();
            return true;
        }
		else if(propertyName.equals("VerticalGridVisible")) {
            data.verticalGridVisible = theValue == 1.0;
            view.setVerticalGridVisible(data.verticalGridVisible);
            view.updateGridLines();
            return true;
        }
		else if(propertyName.equals("Borders")) {
			// Borders goes through toBoolean instead of the exact 1.0 test used by the other
			// flags.
			return setBorders(toBoolean(theValue));
		}
		return super.setPropertyAsNumber(propertyName,  theValue);
	}
	
	@Override
	public boolean setPropertyAsString(String propertyName, String theValue) {
		if(!isValidPropertyName(propertyName)) {
			return false;
		}
		else if(propertyName.equals("TitleFontFamily")) {
			// Family strings are stored as given, including null or empty, which the getter
			// reports as "default".
			data.titleFontFamily = theValue;
			view.getTitleFontProperties().setFontFamily(data.titleFontFamily);
			view.updateTitle();
			return true;
		}
		else if(propertyName.equals("TitleForegroundColor")) {
			data.titleForegroundColor = theValue;
			view.getTitleFontProperties().setColor(data.titleForegroundColor);
			view.updateTitle();
			return true;
		}
		else if(propertyName.equals("LabelFontFamily")) {
			data.labelFontFamily = theValue;
			view.getLabelFontProperties().setFontFamily(data.labelFontFamily);
			view.applyPlotStyles();
			return true;
		}
		else if(propertyName.equals("LabelForegroundColor")) {
			data.labelForegroundColor = theValue;
			view.getLabelFontProperties().setColor(data.labelForegroundColor);
			view.applyPlotStyles();
			return true;
		}
		else if(propertyName.equals("AxisFontFamily")) {
			data.axisFontFamily = theValue;
			view.getAxisFontProperties().setFontFamily(data.axisFontFamily);
			view.applyLabelStyles();
			return true;
		}
		else if(propertyName.equals("AxisForegroundColor")) {
			data.axisForegroundColor = theValue;
			view.getAxisFontProperties().setColor(data.axisForegroundColor);
			view.applyLabelStyles();
			return true;
		}
		else if(propertyName.equals("TitleFontSize")) {
			// An empty string gives 14.0; other text goes to Double.parseDouble, which throws
			// NumberFormatException for non-numeric text. A parsed zero or negative value is kept,
			// unlike in the numeric setter.
			data.barWidth = !StringUtils.isEmpty(theValue) ? Double.parseDouble(theValue) : 14.0;
			view.getTitleFontProperties().setSize(data.barWidth);
			view.updateTitle();
			return true;
		}
		else if(propertyName.equals("AxisFontSize")) {
			// Same parsing rule as the title size, stored in pointSize and applied through
			// applyLabelStyles.
			data.pointSize = !StringUtils.isEmpty(theValue) ? Double.parseDouble(theValue) : 14.0;
			view.getAxisFontProperties().setSize(data.pointSize);
			view.applyLabelStyles();
			return true;
		}
		else if(propertyName.equals("LabelFontSize")) {
			// Same parsing rule, stored in lineWidth and applied through applyPlotStyles.
			data.lineWidth = !StringUtils.isEmpty(theValue) ? Double.parseDouble(theValue) : 14.0;
			view.getLabelFontProperties().setSize(data.lineWidth);
			view.applyPlotStyles();
			return true;
		}
		else if(propertyName.equals("Color1")) {
			// Each color write stores the raw string, then calls updateSeriesColors.
			data.colors[0] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color2")) {
			data.colors[1] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color3")) {
			data.colors[2] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color4")) {
			data.colors[3] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color5")) {
			data.colors[4] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color6")) {
			data.colors[5] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color7")) {
			data.colors[6] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color8")) {
			data.colors[7] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color9")) {
			data.colors[8] = theValue;
			view.updateSeriesColors();
			return true;
		}
		else if(propertyName.equals("Color10")) {
			data.colors[9] = theValue;
			view.updateSeriesColors();
			return true;
		}
		return super.setPropertyAsString(propertyName, theValue);
	}

	
	@Override
	protected boolean setBordersThickness(int theValue) {
		// Thickness is stored in the config and the border redrawn, the same path as borders and
		// border color.
		data.borderThickness = theValue;
		view.updateBorder();
		return true;
	}
	
}
