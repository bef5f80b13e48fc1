/*
 * Draws a chart inside a RelativeLayout, using androidplot's XYPlot for area, column, line and
 * stacked column types and its PieChart for pies. Callers first configure the view with
 * bindChartModel or setupChart, which create the plot for the chosen type and capture fonts,
 * colors, borders and legend placement. They then attach data with setChartDataAdapter and call
 * refresh. refresh rebuilds the series from the adapter, then applies titles, axis labels, fonts,
 * grid lines, border and range label orientation, plus the legend for XY plots, before redrawing.
 * showMessage swaps the plot for a centered text message until the next refresh.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.xy.XYPlot;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentBundle;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.Insets;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYLegendWidget;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.StepMode;
import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.TextStyle;
import com.obsavio.android.container.ChartContainer;
import app.chart.ChartConfig;
import app.chart.ChartConfig.ChartType;
import app.chart.ChartConfig.Orientation;
import app.controls.ChartSpec;
import app.image.FontSource;
import app.image.ImageResolver;
import app.image.WeakMemoryCache;
import app.language.LanguageManager;
import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.HorizontalPosition;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.TextOrientation;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.ui.VerticalPosition;
import com.androidplot.ui.Size;
import app.listdata.ChartData;
import app.listdata.ChartException;
import com.androidplot.util.PixelUtils;
import util.ServiceRegistry;
import com.androidplot.ui.widget.TextLabelWidget;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Its child views are the plot added by an init method and, once showMessage has run, a message
 * TextView in the same layout.
 */
public class ChartView extends RelativeLayout {

    private Context context;

    private XYPlot xyPlot = null;
    private PieChart pieChart = null;

    /**
     * Source of values, series names, categories and titles. While it or its values are null,
     * populateChart leaves the plot's current content in place and the label methods change
     * nothing.
     */
    private ChartData chartDataAdapter = null;

    private String title = "";
    private ChartSpec chartModel = null;
    private ChartConfig chartConfig = null;
    /**
     * Base size handed to each TextStyle; every style method then overrides it with the configured
     * font size converted from sp to pixels.
     */
    private float defaultTextSize = 20;
    /**
     * Created lazily by showMessage and hidden again by refresh.
     */
    private TextView messageView = null;
    /**
     * Copied from ChartConfig.backgroundTransparency and turned into an alpha through
     * ColorUtils.alphaFor in setBackgroundColor.
     */
    private int backgroundColorIndex = 0;
    /**
     * Color strings for the series. The indices that read it cycle through 0 to 9, so the eleventh
     * series reuses the first slot. bindChartModel and setupChart replace the whole array.
     */
    private String [] seriesColors = new String[10];
    /**
     * Set by bindChartModel or setupChart; populateChart uses it to pick formatters and bar
     * orientation, and updateSeriesColors uses it to decide whether fills change.
     */
    private ChartType chartType = null;
    /**
     * When false, updateGridLines removes the matching grid line paint.
     */
    private boolean horizontalGridVisible = true;
    private boolean verticalGridVisible = true;

    /**
     * Border settings read by updateBorder, which refreshes hasBorder from chartConfig before
     * using it.
     */
    private boolean hasBorder = false;
    private int borderWidth = 2;
    private String borderColor = "default";
    /**
     * After bindChartModel this is NONE, LEFT, RIGHT, TOP or BOTTOM, while setupChart copies the
     * container's value as is. configureLegend treats null like NONE and any unmatched value like
     * LEFT.
     */
    private String legendLocation;

    /**
     * Mutable bundle for one text role: size in sp, color string, family, and bold, italic and
     * underline flags. The style methods read it to build a TextStyle.
     */
    public class FontProperties {

        private double size;
        private String color;
        private String fontFamily;
        private boolean bold;
        private boolean italic;
        private boolean underline;

        public FontProperties(double size, String color, String fontFamily, boolean bold, boolean italic, boolean underline) {
            this.size = size;
            this.color = color;
            this.fontFamily = fontFamily;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
        }

        public String getColor() {
            return color;
        }

        public String getFontFamily() {
            return fontFamily;
        }

        public double getSize() {
            return size;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public boolean isUnderline() {
            return underline;
        }

        public void setBold(boolean bolded) {
            this.bold = bolded;
        }

        public void setColor(String flavor) {
            this.color = flavor;
        }

        public void setFontFamily(String family) {
            this.fontFamily = family;
        }

        public void setItalic(boolean italics) {
            this.italic = italics;
        }

        public void setSize(double sizer) {
            this.size = sizer;
        }

        public void setUnderline(boolean underlined) {
            this.underline = underlined;
        }
    }

    /**
     * Fonts for the chart title, the axis titles, and the tick, legend and pie labels, in that
     * order. They are set by bindChartModel or setupChart and must exist before any style method
     * runs.
     */
    private FontProperties titleFontProperties;
    private FontProperties axisFontProperties;
    private FontProperties labelFontProperties;
    /**
     * Orientation code from the chart spec, compared against Orientation.horizontal in
     * updateRangeLabelOrientation.
     */
    private String rangeOrientation;

    /**
     * Only stores the context; no plot exists until bindChartModel or setupChart runs an init
     * method.
     */
    public ChartView(Context context) {
        super(context, null);
        this.context = context;
    }

    /**
     * Creates the XYPlot with the stored title and makes it fill this layout, with 30-unit grid
     * insets and margins on every side.
     */
    private void initAreaChart() {
        xyPlot = new XYPlot(context, title);
        xyPlot.getGraph().setGridInsets(new Insets(30, 30, 30, 30));
        xyPlot.getGraph().setMargins(30, 30, 30, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(xyPlot, params);
    }

    /**
     * Same setup as initAreaChart; the bar-specific settings come later in populateChart through
     * the BarRenderer.
     */
    private void initColumnChart() {
        xyPlot = new XYPlot(context, title);
        xyPlot.getGraph().setGridInsets(new Insets(30, 30, 30, 30));
        xyPlot.getGraph().setMargins(30, 30, 30, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(xyPlot, params);
    }

    /**
     * Same setup as initAreaChart, with a range label setting added afterwards.
     */
    private void initLineChart() {
        xyPlot = new XYPlot(context, title);
        xyPlot.getGraph().setGridInsets(new Insets(30, 30, 30, 30));
        xyPlot.getGraph().setMargins(30, 30, 30, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(xyPlot, params);
        // Puts a label on every range grid line.
        xyPlot.setLinesPerRangeLabel(1);


    }

    /**
     * Creates the PieChart with the stored title and leaves xyPlot null, which other methods check
     * first to choose the pie branch.
     */
    private void initPieChart() {
        pieChart = new PieChart(context, title);
        pieChart.getPie().setMargins(30, 30, 30, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(pieChart, params);
    }

    private void initStackedColumnChart() {
        xyPlot = new XYPlot(context, title);
        xyPlot.getGraph().setGridInsets(new Insets(30, 30, 30, 30));
        xyPlot.getGraph().setMargins(30, 30, 30, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(xyPlot, params);

        // Whole-number tick labels on the left edge; populateChart overwrites this format on every
        // refresh with "#0" or "#0.0".
        xyPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("###"));

    }

    /**
     * Scans every value of every series. Because the scan starts from 0, the result is never below
     * 0: all-negative data and an empty list both return 0.
     */
    private double getMaxValueOnYAxis(List<Double[]> yVals) {
        double max_val = 0;


        for (int i = 0; i < yVals.size(); i++) {
            Double values[] =  yVals.get(i);
            for (int j = 0; j < values.length; j++) {
                if (values[j] > max_val)
                    max_val = values[j];
            }
        }

        ServiceRegistry.logger.logError(2,
                "Max Vlue on Y-Axis is " + max_val, null);
        return max_val;
    }


    /**
     * Builds a new transparent fill paint on each call; it goes behind the axis titles and the
     * chart title.
     */
    private Paint getBackgroundPaint() {
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.TRANSPARENT);
        backgroundPaint.setStyle(Paint.Style.FILL);
        return backgroundPaint;
    }


    /**
     * Upper bound for stacked bars, found by adding the largest value of each series. A whole
     * total is rounded up to a multiple of 100: maxima 40 and 70 give 110, and (110+99)/100 = 2.09
     * truncates to 2, so 200. A fractional total such as 110.5 is returned unchanged.
     */
    private double getStackedMaxValue(List<Double[]> yVals) {
        double max_val = 0;
        double seriesMax = 0;

        for (int i = 0; i < yVals.size(); i++) {
            Double values[] =  yVals.get(i);
            seriesMax = 0;
            for (int j = 0; j < values.length; j++) {
                if (values[j] > seriesMax)
                    seriesMax = values[j];
            }
            // Each series adds its own maximum, which may fall on a different category than the
            // others. A series with only negative values adds 0, since seriesMax starts at 0.
            max_val += seriesMax;
        }

        ServiceRegistry.logger.logError(2,
                "Max Value on Y-Axis for stacked chart is " + max_val, null);

        // A non-zero remainder from % 1 means the total has a fractional part.
        if( max_val % 1 != 0) {
            return max_val;
        } else {
            return (int)((max_val+99)/100) *100;
        }
    }

    /**
     * Mirror of getMaxValueOnYAxis: starting from 0 keeps the result at or below 0, so
     * positive-only data returns 0.
     */
    private double getMinValueOnYAxis(List<Double[]> yVals) {
        double min_val = 0;

        for (int i = 0; i < yVals.size(); i++) {
            Double values[] =  yVals.get(i);
            for (int j = 0; j < values.length; j++) {
                if (values[j] < min_val)
                    min_val = values[j];
            }
        }

        ServiceRegistry.logger.logError(2,
                "Min Value on Y-Axis is " + min_val, null);
        return min_val;
    }

    /**
     * Places the XY legend and resizes the graph around it according to legendLocation; refresh
     * calls it just before redrawing. Table sizes come from the adapter's series count, or 10 when
     * no adapter is bound.
     */
    private void configureLegend() {

        XYLegendWidget legend = xyPlot.getLegend();

        if(legendLocation == null || legendLocation.equalsIgnoreCase("NONE"))
        {
            // A 0 by 0 absolute size keeps the legend from occupying any space.
            legend.setSize(new Size(0, SizeMode.ABSOLUTE, 0, SizeMode.ABSOLUTE));
        }
        else
        {
            // Every visible placement uses 10 dp square icons.
            legend.setIconSize(new Size(PixelUtils.dpToPix(10), SizeMode.ABSOLUTE, PixelUtils.dpToPix(10), SizeMode.ABSOLUTE));

            // Bottom placement: one row with a column per series, 20 dp high and 90% of the width,
            // 5 units above the bottom edge. The graph shrinks to 85% by 95% and is offset -0.1
            // relative to the vertical center.
            if (legendLocation.equalsIgnoreCase("BOTTOM")) {
                legend.setTableModel(new DynamicTableModel(chartDataAdapter != null ? chartDataAdapter
                        .getSeriesNames().length : 10, 0));

                legend.setVisible(true);
                legend.getPositionMetrics().setYPositionMetric(new VerticalPosition(5,
                        VerticalPositioning.ABSOLUTE_FROM_BOTTOM));
                legend.getPositionMetrics().setXPositionMetric(
                        new HorizontalPosition(1, HorizontalPositioning.RELATIVE_TO_CENTER));
                legend.getSize()
                        .setHeight(new SizeMetric(PixelUtils.dpToPix(20), SizeMode.ABSOLUTE));
                legend.getSize().setWidth(new SizeMetric(.9f, SizeMode.RELATIVE));
                xyPlot.getGraph().setSize(
                        new Size(new SizeMetric(0.85f, SizeMode.RELATIVE),
                                new SizeMetric(0.95f, SizeMode.RELATIVE)));
                xyPlot.getGraph()
                        .getPositionMetrics()
                        .setYPositionMetric(new VerticalPosition(-0.1f,
                                VerticalPositioning.RELATIVE_TO_CENTER));

                // Domain title anchored at its bottom middle, -0.08 relative to the bottom edge.
                xyPlot.getDomainTitle().position(0,
                        HorizontalPositioning.ABSOLUTE_FROM_CENTER, -0.08f,
                        VerticalPositioning.RELATIVE_TO_BOTTOM,
                        Anchor.BOTTOM_MIDDLE);

            } else if (legendLocation.equalsIgnoreCase("TOP")) {
                // Top placement: the same one-row table, 130 units from the top. The graph takes
                // 90% by 90%, centered vertically, and the domain title sits on the bottom edge.
                legend.setTableModel(new DynamicTableModel(chartDataAdapter != null ? chartDataAdapter
                        .getSeriesNames().length : 10, 0));

                legend.setVisible(true);
                legend.getPositionMetrics().setYPositionMetric(new VerticalPosition(130,
                        VerticalPositioning.ABSOLUTE_FROM_TOP));
                legend.getPositionMetrics().setXPositionMetric(
                        new HorizontalPosition(1, HorizontalPositioning.RELATIVE_TO_CENTER));
                legend.getSize()
                        .setHeight(new SizeMetric(PixelUtils.dpToPix(20), SizeMode.ABSOLUTE));
                legend.getSize().setWidth(new SizeMetric(.9f, SizeMode.RELATIVE));
                xyPlot.getGraph().setSize(
                        new Size(new SizeMetric(0.9f, SizeMode.RELATIVE),
                                new SizeMetric(0.9f, SizeMode.RELATIVE)));
                xyPlot.getGraph()
                        .getPositionMetrics()
                        .setYPositionMetric(new VerticalPosition(0,
                                VerticalPositioning.ABSOLUTE_FROM_CENTER));

                xyPlot.getDomainTitle().position(0,
                        HorizontalPositioning.ABSOLUTE_FROM_CENTER, 0,
                        VerticalPositioning.ABSOLUTE_FROM_BOTTOM,
                        Anchor.BOTTOM_MIDDLE);
            } else if (legendLocation.equalsIgnoreCase("RIGHT")) {

                // Right placement: the graph is narrowed to 75% width and 90% height.
                xyPlot.getGraph().getSize()
                        .setWidth(new SizeMetric(0.75f, SizeMode.RELATIVE));
                xyPlot.getGraph().getSize()
                        .setHeight(new SizeMetric(.9f, SizeMode.RELATIVE));

                xyPlot.getGraph().setMarginLeft(10);
                // One column with a row per series, so names stack vertically.
                legend.setTableModel(new DynamicTableModel(1, chartDataAdapter != null ? chartDataAdapter
                        .getSeriesNames().length : 10));
                // The legend sits at 85% from the left and is 30% wide by 200 units tall.
                legend.position(0.85f,
                        HorizontalPositioning.RELATIVE_TO_LEFT, 0,
                        VerticalPositioning.ABSOLUTE_FROM_CENTER);
                legend.setMargins(30, 30, 30, 30);
                legend.setSize(new Size(.3f,
                        SizeMode.RELATIVE, 200, SizeMode.ABSOLUTE));

                // The graph's x position also uses 0.85 from the left.
                xyPlot.getGraph()
                        .getPositionMetrics()
                        .setXPositionMetric(new HorizontalPosition(0.85f,
                                HorizontalPositioning.RELATIVE_TO_LEFT));

                xyPlot.getDomainTitle().position(0,
                        HorizontalPositioning.ABSOLUTE_FROM_CENTER, 0,
                        VerticalPositioning.ABSOLUTE_FROM_BOTTOM,
                        Anchor.BOTTOM_MIDDLE);
            } else {

                // Left placement, which also covers any unrecognised value: the graph is 75% wide
                // and pinned to the right edge.
                xyPlot.getGraph().getSize()
                        .setWidth(new SizeMetric(0.75f, SizeMode.RELATIVE));
                xyPlot.getGraph().setMarginRight(0);

                legend.setTableModel(new DynamicTableModel(1, chartDataAdapter != null ? chartDataAdapter
                        .getSeriesNames().length : 10));

                // The single-column legend is anchored at its left middle, at -1 relative to the
                // center.
                legend.position(-1,
                        HorizontalPositioning.RELATIVE_TO_CENTER, 0,
                        VerticalPositioning.ABSOLUTE_FROM_CENTER,
                        Anchor.LEFT_MIDDLE);
                legend.setMargins(30, 30, 30, 30);
                legend.setSize(new Size(.30f,
                        SizeMode.RELATIVE, 200, SizeMode.ABSOLUTE));

                xyPlot.getGraph().getPositionMetrics()
                        .setXPositionMetric(new HorizontalPosition(0,
                                HorizontalPositioning.ABSOLUTE_FROM_RIGHT));
                // Moves the range title 250 units from the left.
                xyPlot.getRangeTitle().getPositionMetrics()
                        .setXPositionMetric(new HorizontalPosition(250,
                                HorizontalPositioning.ABSOLUTE_FROM_LEFT));

                xyPlot.getDomainTitle().position(0,
                        HorizontalPositioning.ABSOLUTE_FROM_CENTER, 0,
                        VerticalPositioning.ABSOLUTE_FROM_BOTTOM,
                        Anchor.BOTTOM_MIDDLE);
            }

        }
    }

    /**
     * The range title is horizontal only when rangeOrientation equals the horizontal code; null or
     * any other value gives vertical ascending text.
     */
    private void updateRangeLabelOrientation()
    {
        if( xyPlot != null)
        {
            if(Orientation.horizontal.getCode().equals(rangeOrientation))
                xyPlot.getRangeTitle().setOrientation(TextOrientation.HORIZONTAL);
            else
                xyPlot.getRangeTitle().setOrientation(TextOrientation.VERTICAL_ASCENDING);
        }
    }

    /**
     * Styles the domain and range axis titles from axisFontProperties and does nothing for pie
     * charts. A new ImageResolver is built on each call to resolve the font family into a
     * typeface, and -1 is the fallback passed to ColorUtils.parseColor for an unparsable color.
     */
    public void applyLabelStyles() {
        if (xyPlot == null)
            return;

        ImageResolver typefaceResolver;

        typefaceResolver = new ImageResolver<>(new WeakMemoryCache(), new FontSource());

        TextStyle txtStyle = new TextStyle(typefaceResolver, defaultTextSize);
        txtStyle.setFontFamily(axisFontProperties.getFontFamily());
        txtStyle.setBold(axisFontProperties.isBold());
        txtStyle.setItalic(axisFontProperties.isItalic());
        txtStyle.setUnderlined(axisFontProperties.isUnderline());
        txtStyle.setSize(PixelUtils.spToPix((float) axisFontProperties.getSize()));

        // Edits the title's existing paint and sets it back, so settings not touched here are
        // kept.
        Paint domainLabelPaint = xyPlot.getDomainTitle().getLabelPaint();
        domainLabelPaint.setTypeface(txtStyle.getTypeface());
        domainLabelPaint.setTextSize(txtStyle.getSize());
        domainLabelPaint.setUnderlineText(txtStyle.isUnderlined());
        domainLabelPaint.setColor(ColorUtils.parseColor(axisFontProperties.getColor(), -1));
        xyPlot.getDomainTitle().setLabelPaint(domainLabelPaint);

        Paint rangeLabelPaint = xyPlot.getRangeTitle().getLabelPaint();
        rangeLabelPaint.setTypeface(txtStyle.getTypeface());
        rangeLabelPaint.setTextSize(txtStyle.getSize());
        rangeLabelPaint.setUnderlineText(txtStyle.isUnderlined());
        rangeLabelPaint.setColor(ColorUtils.parseColor(axisFontProperties.getColor(), -1));
        xyPlot.getRangeTitle().setLabelPaint(rangeLabelPaint);


        xyPlot.getDomainTitle().setBackgroundPaint(getBackgroundPaint());
        xyPlot.getRangeTitle().setBackgroundPaint(getBackgroundPaint());

    }

    /**
     * Rebuilds every series from chartDataAdapter. XY charts get one SimpleXYSeries per entry in
     * getValues, numbered along x from 1, while pie charts get one segment per entry from its
     * first value only. Series i is named seriesNames[i], so the names array needs at least as
     * many entries as the value list.
     */
    private void populateChart() {
        if ((chartDataAdapter == null) || (chartDataAdapter.getValues() == null))
            return;

        List<Double[]> yVals = chartDataAdapter.getValues();
        String seriesNames[] = chartDataAdapter.getSeriesNames();

        if (xyPlot != null) {
            xyPlot.clear();

            // Default x positions 1 to 10. Each series resizes this array to its own length before
            // use, and the array left by the last series is what SeriesLabelFormat receives.
            Number xVals[] = new Number[10];
            for (int i = 0; i < 10; i++)
                xVals[i] = Double.valueOf(i + 1);

            // Computed across all series before the loop, so the fixed range boundaries set below
            // cover every series.
            double min_val = getMinValueOnYAxis(yVals);
            double max_val = getMaxValueOnYAxis(yVals);



            int colorIndex = 0;
            LineAndPointFormatter formatter = null;
            for (int i = 0; i < yVals.size(); i++) {
                // colorIndex wraps after 10, matching the ten color slots.
                int currentColor = ColorUtils.parseColor(seriesColors[colorIndex], -1);

                // Each Double[] row is used directly as a Number[].
                Number[] innerVals = (Number[]) yVals.get(i);

                // Matches the x array to this series' length so both lists passed to
                // SimpleXYSeries line up; a series of equal length keeps the current array.
                if (xVals.length > innerVals.length) {
                    xVals = new Number[innerVals.length];

                    for (int j = 0; j < xVals.length; j++) {
                        xVals[j] = Double.valueOf(j + 1);
                    }
                } else if (innerVals.length > xVals.length) {
                    xVals = new Number[innerVals.length];

                    for (int j = 0; j < xVals.length; j++) {
                        xVals[j] = Double.valueOf(j);
                    }
                }

                SimpleXYSeries currentSeries = new SimpleXYSeries(Arrays.asList(xVals),
                        Arrays.asList((innerVals)), seriesNames[i]);

                // Column: bars with a border color of 0, padded with zero points at x = 0 and x =
                // length + 1. For example, three values at x 1 to 3 become points at 0, 1, 2, 3
                // and 4, adding an empty step before the first and after the last category.
                if (this.chartType == ChartType.Column) {
                    formatter = new BarFormatter(currentColor, 0);
                    currentSeries.addFirst(0.0, 0.0);
                    currentSeries.addLast(xVals.length + 1.0F, 0.0);
                } else if (this.chartType == ChartType.Line) {
                    // Line: the same color for line and vertices and a fill color of 0; the line
                    // paint color is then set again explicitly.
                    formatter = new LineAndPointFormatter(Integer.valueOf(currentColor), Integer.valueOf(currentColor), Integer.valueOf(0), null);

                    formatter.getLinePaint().setColor(currentColor);
                } else if (this.chartType == ChartType.StackedColumn) {
                    formatter = new BarFormatter(currentColor, 0);
                    currentSeries.addFirst(0.0, 0.0);
                    currentSeries.addLast(xVals.length + 1.0F, 0.0);
                } else if (this.chartType == ChartType.Area) {
                    // Area: fill in the series color at alpha 100 of 255, with a 2 dp line and 10
                    // dp vertices.
                    formatter = new LineAndPointFormatter(Integer.valueOf(currentColor), Integer.valueOf(currentColor), Integer.valueOf(currentColor), null);
                    formatter.getFillPaint().setAlpha(100);
                    formatter.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(2));
                    formatter.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(10));

                    // Adds one region per category, spanning x from i to i+1 with unbounded y,
                    // each drawn with a region formatter of color 0.
                    XYRegionFormatter frameSeries = new XYRegionFormatter(0);

                    for (int iterator = 0; iterator < chartDataAdapter.getCategories().length; iterator++) {
                        int thisX = iterator + 1;
                        formatter.addRegion(new RectRegion(Integer.valueOf(iterator), Integer.valueOf(thisX), Double.valueOf(Double.NEGATIVE_INFINITY), Double.valueOf(Double.POSITIVE_INFINITY), ""), frameSeries);
                    }
                }

                xyPlot.addSeries(currentSeries, formatter);

                if(++colorIndex == 10)
                    colorIndex = 0;
            }

            // One domain step per x unit, so every category position gets a tick and a label.
            xyPlot.setDomainStepMode(StepMode.INCREMENT_BY_VAL);
            xyPlot.setDomainStepValue(1.0);

            // Bottom tick labels show category names instead of numbers.
            xyPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new SeriesLabelFormat(xVals));
            xyPlot.setUserRangeOrigin(0);
            // When both extremes are whole and non-negative, the boundaries are rounded up to
            // multiples of 100 and shown as integers: min 0 and max 250 give (99/100 → 0) and
            // (349/100 → 3), so 0 and 300. Otherwise the raw min and max are used, with one
            // decimal place.
            if (min_val % 1 == 0 && max_val % 1 ==0 && max_val >= 0 && min_val >= 0) {
                xyPlot.setRangeBoundaries((int) ((min_val + 99) / 100) * 100, (int) ((max_val + 99) / 100) * 100, BoundaryMode.FIXED);
                xyPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#0"));

            } else {
                xyPlot.setRangeBoundaries(min_val, max_val, BoundaryMode.FIXED);
                xyPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#0.0"));
            }

            xyPlot.setRangeStepValue(11.0D);

            // Non-null only when a BarFormatter was registered, which happens for column and
            // stacked column charts.
            BarRenderer barPlot = xyPlot.getRenderer(BarRenderer.class);
            if (barPlot != null) {
                if (this.chartType == ChartType.Column) {
                    barPlot.setBarOrientation(BarRenderer.BarOrientation.SIDE_BY_SIDE);
                } else {
                    // Any bar chart other than Column stacks, so the inner y limit is raised to
                    // the summed maxima from getStackedMaxValue.
                    barPlot.setBarOrientation(BarRenderer.BarOrientation.STACKED);
                    xyPlot.getInnerLimits().setMaxY(getStackedMaxValue(yVals));
                }

                barPlot.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_WIDTH, PixelUtils.dpToPix(40));
                barPlot.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_GAP, PixelUtils.dpToPix(25));
            }
        } else {
            // Pie branch; pieChart exists here only if initPieChart ran.
            pieChart.clear();

            // A single black 13 sp paint is given to every segment; applyPieStyles later restyles
            // it through each formatter.
            Paint segmentLabelPaint = new Paint();
            segmentLabelPaint.setColor(Color.BLACK);
            segmentLabelPaint.setTextSize(PixelUtils.spToPix(13));

            int colorIndex = 0;
            for (int i = 0; i < yVals.size(); i++) {
                int currentColor = ColorUtils.parseColor(seriesColors[colorIndex], -1);

                // A negative first value aborts with a localized ChartException, and segments
                // already added stay on the chart.
                if (yVals.get(i)[0] < 0.0D) {
                    throw new ChartException(LanguageManager.getString(0, "ChartErrorPieNoNegsAllowed"));
                }

                Segment slice = new Segment(seriesNames[i], yVals.get(i)[0]);
                SegmentFormatter formatter = new SegmentFormatter(Integer.valueOf(currentColor));
                formatter.setLabelPaint(segmentLabelPaint);
                pieChart.addSegment(slice, formatter);

                if(++colorIndex == 10)
                    colorIndex = 0;
            }

            // A donut size of 0 percent draws a full pie with no hole.
            pieChart.getRenderer(PieRenderer.class).setDonutSize(0.0F, PieRenderer.DonutMode.PERCENT);
        }
    }

    /**
     * Styles tick labels from labelFontProperties, makes the graph and grid backgrounds
     * transparent, then styles the legend text with the same TextStyle.
     */
    private void applyGraphStyles(XYGraphWidget plot) {
        if (plot == null)
            return;

        ImageResolver typefaceResolver;
        typefaceResolver = new ImageResolver<>(new WeakMemoryCache(), new FontSource());

        TextStyle txtStyle = new TextStyle(typefaceResolver, defaultTextSize);
        txtStyle.setFontFamily(labelFontProperties.getFontFamily());
        txtStyle.setBold(labelFontProperties.isBold());
        txtStyle.setItalic(labelFontProperties.isItalic());
        txtStyle.setUnderlined(labelFontProperties.isUnderline());
        txtStyle.setSize(PixelUtils.spToPix((float) labelFontProperties.getSize()));

        // One Paint is shared by the bottom and top edges and another by the left and right edges,
        // so each pair always matches.
        Paint domainGridLinePaint = plot.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint();
        domainGridLinePaint.setTypeface(txtStyle.getTypeface());
        domainGridLinePaint.setTextSize(txtStyle.getSize());
        domainGridLinePaint.setColor(ColorUtils.parseColor(labelFontProperties.getColor(), -1));
        domainGridLinePaint.setUnderlineText(txtStyle.isUnderlined());
        plot.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setPaint(domainGridLinePaint);
        plot.getLineLabelStyle(XYGraphWidget.Edge.TOP).setPaint(domainGridLinePaint);

        Paint rangeGridLinePaint = plot.getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint();
        rangeGridLinePaint.setTypeface(txtStyle.getTypeface());
        rangeGridLinePaint.setTextSize(txtStyle.getSize());
        rangeGridLinePaint.setColor(ColorUtils.parseColor(labelFontProperties.getColor(), -1));
        rangeGridLinePaint.setUnderlineText(txtStyle.isUnderlined());
        plot.getLineLabelStyle(XYGraphWidget.Edge.LEFT).setPaint(rangeGridLinePaint);
        plot.getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setPaint(rangeGridLinePaint);

        plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        applyLegendStyle(txtStyle);
    }

    /**
     * Uses the label font color; it is reached only through applyGraphStyles, where xyPlot is
     * non-null.
     */
    private void applyLegendStyle(TextStyle textStyle) {
        Paint legendTextPaint = this.xyPlot.getLegend().getTextPaint();
        legendTextPaint.setTypeface(textStyle.getTypeface());
        legendTextPaint.setTextSize(textStyle.getSize());
        legendTextPaint.setColor(ColorUtils.parseColor(labelFontProperties.getColor(), -1));
        legendTextPaint.setUnderlineText(textStyle.isUnderlined());
        this.xyPlot.getLegend().setTextPaint(legendTextPaint);
    }

    /**
     * Restyles the label paint of every registered segment from labelFontProperties, then redraws
     * the pie.
     */
    private void applyPieStyles() {
        List<SegmentBundle> registry = pieChart.getRegistry().getSeriesAndFormatterList();

        ImageResolver typefaceResolver;

        typefaceResolver = new ImageResolver<>(new WeakMemoryCache(), new FontSource());

        TextStyle txtStyle = new TextStyle(typefaceResolver, defaultTextSize);
        txtStyle.setFontFamily(labelFontProperties.getFontFamily());
        txtStyle.setBold(labelFontProperties.isBold());
        txtStyle.setItalic(labelFontProperties.isItalic());
        txtStyle.setUnderlined(labelFontProperties.isUnderline());
        txtStyle.setSize(PixelUtils.spToPix((float) labelFontProperties.getSize()));

        for (SeriesBundle<Segment, SegmentFormatter> series : registry) {
            SegmentFormatter formatter = series.getFormatter();

            Paint textPaint = formatter.getLabelPaint();
            textPaint.setTypeface(txtStyle.getTypeface());
            textPaint.setTextSize(txtStyle.getSize());
            textPaint.setColor(ColorUtils.parseColor(labelFontProperties.getColor(), -1));
            textPaint.setUnderlineText(txtStyle.isUnderlined());
            formatter.setLabelPaint(textPaint);
        }

        pieChart.redraw();
    }

    /**
     * Sets the title text from the adapter, or to empty when none is bound, and styles it from
     * titleFontProperties. Each plot type passes in its own title widget.
     */
    private void applyTitleStyle(TextLabelWidget title) {
        if (title == null)
            return;

        if (chartDataAdapter != null)
            title.setText(chartDataAdapter.getTitle());
        else
            title.setText("");

        ImageResolver typefaceResolver;
        typefaceResolver = new ImageResolver<>(new WeakMemoryCache(), new FontSource());

        TextStyle txtStyle = new TextStyle(typefaceResolver, defaultTextSize);
        txtStyle.setFontFamily(titleFontProperties.getFontFamily());
        txtStyle.setBold(titleFontProperties.isBold());
        txtStyle.setItalic(titleFontProperties.isItalic());
        txtStyle.setUnderlined(titleFontProperties.isUnderline());
        txtStyle.setSize(PixelUtils.spToPix((float) titleFontProperties.getSize()));

        Paint domainFontPaint = title.getLabelPaint();
        domainFontPaint.setTypeface(txtStyle.getTypeface());
        domainFontPaint.setTextSize(txtStyle.getSize());
        domainFontPaint.setUnderlineText(txtStyle.isUnderlined());
        domainFontPaint.setColor(ColorUtils.parseColor(titleFontProperties.getColor(), -1));
        title.setLabelPaint(domainFontPaint);
        title.setBackgroundPaint(getBackgroundPaint());
    }

    /**
     * Applies the title to whichever plot exists, checking the XY plot first.
     */
    public void updateTitle()
    {
        if( xyPlot != null)
        {
            applyTitleStyle(xyPlot.getTitle());
            xyPlot.redraw();
        }
        else if( pieChart != null)
        {
            applyTitleStyle(pieChart.getTitle());
            pieChart.redraw();
        }
    }

    /**
     * The range axis title comes from the adapter's values title; nothing changes until an adapter
     * is set.
     */
    public void updateRangeLabel()
    {
        if( chartDataAdapter != null && xyPlot != null)
            xyPlot.setRangeLabel( chartDataAdapter.getValuesTitle());
    }
    public FontProperties getAxisFontProperties() {
        return axisFontProperties;
    }


    public FontProperties getLabelFontProperties() {
        return labelFontProperties;
    }

    public FontProperties getTitleFontProperties() {
        return titleFontProperties;
    }

    /**
     * Full rebuild and restyle. populateChart runs first so that applyPieStyles and
     * updateSeriesColors-style steps find the fresh series in the registry. One of bindChartModel
     * or setupChart must have created a plot first, since the else branch uses xyPlot.
     */
    public void refresh() {
        if (this.messageView != null) {
            // This hides any message left by showMessage.
            this.messageView.setVisibility(View.GONE);
        }

        populateChart();

        updateRangeLabel();

        updateDomainLabel();
        updateTitle();
        applyPlotStylesForGraph();
        applyLabelStyles();
        updateGridLines();
        updateBorder();
        updateRangeLabelOrientation();

        if (this.pieChart != null) {
            // It undoes the INVISIBLE state set by showMessage.
            this.pieChart.setVisibility(View.VISIBLE);
            this.pieChart.redraw();
        }
        else
        {
            this.xyPlot.setVisibility(View.VISIBLE);
            configureLegend();
            this.xyPlot.redraw();
        }

    }

    /**
     * Configures the view from a chart spec and config: parses the chart type, creates the
     * matching plot, builds the three font bundles and copies the grid, border and color settings.
     * Each call's init method adds a new plot view to this layout.
     */
    public void bindChartModel(ChartSpec chart, ChartConfig config) {

        chartModel = chart;
        chartConfig = config;

        backgroundColorIndex = chartConfig.backgroundTransparency;
        this.chartType = chartConfig.parseChartType(chartModel.chartType);
        rangeOrientation = chartModel.valuesTitleOrientation;

        switch (this.chartType) {
            case Line:
                initLineChart();
                break;
            case Column:
                initColumnChart();
                break;
            case Area:
                initAreaChart();
                break;
            case StackedColumn:
                initStackedColumnChart();
                break;
            case Pie:
                initPieChart();
                break;
            // An unrecognised type creates no plot.
            default:
                break;
        }


        titleFontProperties = new FontProperties(config.titleFontSize,
                config.titleForegroundColor, config.titleFontFamily, config.titleBold,
                config.titleItalic, config.titleUnderline);

        axisFontProperties = new FontProperties(config.axisFontSize,
                config.axisForegroundColor, config.axisFontFamily, config.axisBold,
                config.axisItalic, config.axisUnderline);

        labelFontProperties = new FontProperties(config.labelFontSize,
                config.labelForegroundColor, config.labelFontFamily, config.labelBold,
                config.labelItalic, config.labelUnderline);

        horizontalGridVisible = config.horizontalGridVisible;
        verticalGridVisible = config.verticalGridVisible;
        borderColor = config.borderColor;
        borderWidth = config.borderThickness;
        hasBorder = config.borders;
        seriesColors = config.colors;

        // Legend codes N, L, R, T and B map to NONE, LEFT, RIGHT, TOP and BOTTOM, ignoring case;
        // null becomes NONE, and any other code leaves legendLocation unchanged.
        if(chart.legendLocation == null || chart.legendLocation.equalsIgnoreCase("N"))
            legendLocation = "NONE";
        else
        if (chart.legendLocation.equalsIgnoreCase("L"))
            legendLocation = "LEFT";
        else if (chart.legendLocation.equalsIgnoreCase("R"))
            legendLocation = "RIGHT";
        else if (chart.legendLocation.equalsIgnoreCase("T"))
            legendLocation = "TOP";
        else if (chart.legendLocation.equalsIgnoreCase("B"))
            legendLocation = "BOTTOM";
    }

    /**
     * Clears and hides whichever plot exists. View.INVISIBLE is used, so the plot keeps its space in
     * the layout. The message view is created once and reused. Errors are logged, not thrown.
     */
    public void showMessage(String message) {
        // Because the plot is cleared before it is hidden, refresh must repopulate it to show data
        // again.
        if (xyPlot != null) {
            xyPlot.clear();
            xyPlot.redraw();
            xyPlot.setVisibility(View.INVISIBLE);
        } else if (pieChart != null) {
            pieChart.clear();
            pieChart.redraw();
            pieChart.setVisibility(View.INVISIBLE);
        }

        try {
            if (messageView == null) {
                messageView = new TextView(context);
                // Added after the plot, so it is drawn on top of it.
                addView(messageView);
                messageView.setTextColor(Color.WHITE);
                messageView.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                messageView.setLayoutParams(params);
            }

            messageView.setText(message);

            messageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1,
                    "Error in showing exception on Chart", e);
        }
    }

    /**
     * Reapplies only the axis title styles and redraws; pie charts are left unchanged.
     */
    public void applyPlotStyles() {
        if (xyPlot != null) {
            applyLabelStyles();
            xyPlot.redraw();
        }
    }

    /**
     * Replaces this layout's background with one of two drawables and edits it as a
     * GradientDrawable, so both resources must inflate to that type. Does nothing while
     * chartConfig is null, as after setupChart. The stroke uses borderWidth in pixels and
     * borderColor, with -1 as the parse fallback.
     */
    public void updateBorder() {
        if ((this.chartConfig != null)) {
            hasBorder = chartConfig.borders;
            if (hasBorder) {
                this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.myborder));
                GradientDrawable gradient = (GradientDrawable) this.getBackground();
                gradient.setColor(Color.TRANSPARENT);
                gradient.setStroke(borderWidth, ColorUtils.parseColor(borderColor, -1));
                this.setBackground(gradient);

            } else {
                this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.myborder_no_stroke));
                GradientDrawable gradient = (GradientDrawable) this.getBackground();
                gradient.setColor(Color.TRANSPARENT);
                this.setBackground(gradient);
            }
        }
    }

    /**
     * The domain axis title comes from the adapter's category title; nothing changes until an
     * adapter is set.
     */
    public void updateDomainLabel() {
        if( chartDataAdapter != null && xyPlot != null)
            xyPlot.setDomainLabel( chartDataAdapter.getCategoryTitle());
    }

    /**
     * Recolors existing series in place without rebuilding them, cycling through ten color slots
     * as populateChart does. XY formatters are cast to LineAndPointFormatter, and the fill changes
     * for every type except Line.
     */
    public void updateSeriesColors()
    {
        if (xyPlot != null) {
            List registry = xyPlot.getRegistry().getSeriesAndFormatterList();


            int seriesCount = 0;

            for (Object series : registry) {
                int currentColor = ColorUtils.parseColor(this.seriesColors[seriesCount], -1);
                LineAndPointFormatter formatter = (LineAndPointFormatter) ((SeriesBundle) series).getFormatter();

                if (this.chartType != ChartType.Line) {
                    formatter.getFillPaint().setColor(currentColor);
                }

                formatter.getLinePaint().setColor(currentColor);

                if(++seriesCount == 10)
                    seriesCount = 0;
            }

            this.xyPlot.redraw();
        } else if (pieChart != null) {
            List<SegmentBundle> registry =  pieChart.getRegistry().getSeriesAndFormatterList();

            int seriesCount = 0;

            Iterator<SegmentBundle> seriesIterator = registry.iterator();

            while (seriesIterator.hasNext()) {
                SegmentBundle series = seriesIterator.next();
                // Pie segments fall back to black when a color string does not parse.
                int currentColor = ColorUtils.parseColor(this.seriesColors[seriesCount], Color.BLACK);
                SegmentFormatter formatter = series.getFormatter();
                formatter.getFillPaint().setColor(currentColor);

                if(++seriesCount == 10)
                    seriesCount = 0;
            }

            pieChart.redraw();
        }
    }

    /**
     * The XY plot and this layout get the color with the alpha derived from backgroundColorIndex,
     * while the pie background gets the color unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (xyPlot != null) {
            xyPlot.getBackgroundPaint().setColor(ColorUtils.withAlpha(ColorUtils.alphaFor(this.backgroundColorIndex), color));
            xyPlot.redraw();
        } else if (pieChart != null) {
            pieChart.getBackgroundPaint().setColor(color);
            pieChart.redraw();
        }

        super.setBackgroundColor(ColorUtils.withAlpha(ColorUtils.alphaFor(this.backgroundColorIndex), color));
    }

    public void setChartDataAdapter(ChartData chartDataAdapter) {
        this.chartDataAdapter = chartDataAdapter;
    }

    public void setHorizontalGridVisible(boolean horizontalGridVisible) {
        this.horizontalGridVisible = horizontalGridVisible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVerticalGridVisible(boolean verticalGridVisible) {
        this.verticalGridVisible = verticalGridVisible;
    }

    /**
     * Alternative to bindChartModel, driven by a ChartContainer with integer type codes. An
     * unknown code creates no plot and keeps the previous chartType.
     */
    public void setupChart(ChartContainer model) {

        // 0 area, 1 column, 2 line, 3 pie, 4 stacked column
        switch (model.getChartType()) {
            case 0:
                initAreaChart();
                chartType = ChartType.Area;
                break;
            case 1:
                initColumnChart();
                chartType = ChartType.Column;
                break;
            case 2:
                initLineChart();
                chartType = ChartType.Line;
                break;
            case 3:
                initPieChart();
                chartType = ChartType.Pie;
                break;
            case 4:
                initStackedColumnChart();
                chartType = ChartType.StackedColumn;
                break;
        }

        // legendLocation is taken verbatim, so configureLegend only matches it if it already uses
        // the NONE, LEFT, RIGHT, TOP or BOTTOM names, ignoring case.
        seriesColors = model.getColors();
        legendLocation = model.getLegendLocation();

        titleFontProperties = new FontProperties(model.getTitleFontSize(),
                model.getTitleForegroundColor(), model.getTitleFontFamily(), model.isTitleFontBold(),
                model.isTitleFontItalic(), model.isTitleFontUnderline());

        axisFontProperties = new FontProperties(model.getAxisFontSize(),
         model.getAxisForegroundColor(), model.getAxisFontFamily(), model.isAxisFontBold(),
        model.isAxisFontItalic(), model.isAxisFontUnderline());

        labelFontProperties = new FontProperties(model.getLabelFontSize(),
                model.getLabelForegroundColor(), model.getLabelFontFamily(), model.isLabelFontBold(),
                model.isLabelFontItalic(), model.isLabelFontUnderline());
        // chartConfig is not set here, so updateBorder does nothing and the grid flags keep their
        // current values.
        hasBorder = false;
    }

    /**
     * Adds 80 units of left padding and removes the grid line paint for each hidden direction;
     * nothing here puts a removed paint back.
     */
    public void updateGridLines() {
        if( xyPlot != null)
        {
            xyPlot.getGraph().setPaddingLeft(80f);
            if (!this.horizontalGridVisible) xyPlot.getGraph().setRangeGridLinePaint(null);
            if (!this.verticalGridVisible) xyPlot.getGraph().setDomainGridLinePaint(null);
            xyPlot.redraw();
        }
    }

    /**
     * Sends label styling to the graph or the pie; for pies, the redraw happens inside
     * applyPieStyles.
     */
    public void applyPlotStylesForGraph() {
        if( xyPlot != null)
        {
            applyGraphStyles(xyPlot.getGraph());
            xyPlot.redraw();
        }
        else if (pieChart != null)
        {
            applyPieStyles();
        }
    }


    // Shows the category label for each x position of the domain axis
    class SeriesLabelFormat extends NumberFormat
    {
        /**
         * Domain positions as passed from populateChart; ticks are matched against them by Double
         * equality.
         */
        List<Number> values = null;

        SeriesLabelFormat(Number[] xVals)
        {
            values = Arrays.asList(xVals);
        }

        @Override
        public StringBuffer format(double d, StringBuffer stringBuffer,
                                   FieldPosition fieldPosition)
        {
            // A tick value found in values is replaced by the category at the same index, so tick
            // 2.0 at index 1 shows getCategories()[1]. Padding ticks such as 0 or length + 1 are
            // not in the list, and the incoming buffer is returned unchanged.
            return values.contains(d) ? new StringBuffer(chartDataAdapter.getCategories()[values.indexOf(d)]) : stringBuffer;

        }

        @Override
        public StringBuffer format(long l, StringBuffer stringBuffer,
                                   FieldPosition fieldPosition)
        {
            return null;
        }

        @Override
        public Number parse(String s, ParsePosition parsePosition)
        {
            return null;
        }
    }
}
