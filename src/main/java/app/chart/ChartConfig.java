/*
 * Holds the settings of a chart. On construction it runs the ChartItem setup for the owner. It
 * then copies the owner's font-style flags, grid visibility, visibility and background
 * transparency. The owner passed in must be a ChartSpec, or the cast in copyFrom throws
 * ClassCastException. parseChartType maps a type code to the ChartType enum. The remaining fields
 * keep their initial values until other code assigns them: filters, titles, colors, widths, font
 * families and sizes.
 */
package app.chart;

import app.controls.ChartSpec;
import app.flow.BaseControl;
import util.StringUtils;

public class ChartConfig extends ChartItem {
	/**
	 * Each orientation carries a one-letter code, which getCode returns.
	 */
	public enum Orientation { vertical("V"), horizontal("H");
		private String code;
		
		private Orientation(String s) {
			this.code = s;
		}

		public String getCode() {
			return code;
		}
	}

	public enum ChartType {
		Line, Column, Area, StackedColumn, Pie
	}

	public boolean titleBold = false;
	public boolean titleItalic = false;
	public boolean titleUnderline = false;
	public boolean axisBold = false;
	public boolean axisItalic = false;
	public boolean axisUnderline = false;
	public String recordFilter;
	public String categorySequence;
	public String categoryTitle;
	public String valuesTitle;
	public String statusFilter;
	public String legendLocation;
	public boolean horizontalGridVisible = true;
	public boolean verticalGridVisible = true;
	public int backgroundTransparency = 0;
	/**
	 * Ten color slots, each null until assigned.
	 */
	public String[] colors = new String[10];
	public boolean labelBold = false;
	public boolean labelItalic = false;
	public boolean labelUnderline = false;
	public double barWidth = 20.0;
	public double lineWidth = 15.0;
	public double pointSize = 18.0;

	public ChartConfig(BaseControl owner, int index) {
		super(owner, index);
		copyFrom(owner);
	}

	/**
	 * Matches the code case-insensitively, and anything StringUtils.isEmpty accepts or that
	 * matches no branch falls back to Line. For example, "pie" gives Pie and "stacked" gives Line.
	 * StackedColumn is chosen only for the code StackCol, in any letter case.
	 */
	public ChartType parseChartType(String s) {
		ChartType t = ChartType.Line;
		if (StringUtils.isEmpty(s)) {
			return t;
		}
		if (s.equalsIgnoreCase("LINE")) {
			t = ChartType.Line; // LINE
		} else if (s.equalsIgnoreCase("AREA")) {
			t = ChartType.Area; // Area
		} else if (s.equalsIgnoreCase("COLUMN")) {
			t = ChartType.Column;
		} else if (s.equalsIgnoreCase("PIE")) {
			t = ChartType.Pie;
		} else if (s.equalsIgnoreCase("StackCol")) {
			t = ChartType.StackedColumn;
		}
		return t;
	}

	public void copyFrom(BaseControl control) {
		/*
		 * Copy the display settings of the chart control
		 */
		ChartSpec owner = (ChartSpec) control;
		this.titleBold = owner.titleBold;
		this.titleItalic = owner.titleItalic;
		this.titleUnderline = owner.titleUnderline;
		this.axisBold = owner.axisBold;
		this.axisItalic = owner.axisItalic;
		this.axisUnderline = owner.axisUnderline;
		this.labelBold = owner.labelBold;
		this.labelItalic = owner.labelItalic;
		this.labelUnderline = owner.labelUnderline;
		this.horizontalGridVisible = owner.horizontalGridVisible;
		this.verticalGridVisible = owner.verticalGridVisible;

		// Visibility comes from the owner's dimension flags for the true view, not from a field of
		// its own, so getDimensions(true) must not return null here.
		this.visible = owner.getDimensions(true).visible;
		this.backgroundTransparency = owner.backgroundTransparency;
	}
	public String titleFontFamily = "";
	public String labelFontFamily = "";
	public String axisFontFamily = "";
	public String titleForegroundColor = "default";
	public String labelForegroundColor = "default";
	public String axisForegroundColor = "default";
	public double titleFontSize = 0;
	public double labelFontSize = 0;
	public double axisFontSize = 0;
}
