/*
 * Shows a chart for a named data source inside a container and keeps the chart's styling in fields
 * so it survives each rebuild. loadAttributes registers editable properties whose setters store a
 * value and push it into the ChartView. buildLayout creates the view once, fills every field from
 * the node's attributes, sizes the view to the container and then calls updateChart. updateChart,
 * which refreshFromDataSource also runs, detaches the view, loads rows through ListData into a
 * ChartData adapter, reapplies the background and grid settings, and attaches the view again. The
 * fields and the view share state, and most setters update both together.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.widget.Toast;

import com.brinetia.mobileclient.ui.view.ChartView;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.WireNode;

import app.datasource.DataSource;
import app.language.LanguageManager;
import app.listdata.ChartData;
import app.listdata.ChartException;
import app.listdata.ListData;
import app.nodes.AttributeManager;
import app.property.BooleanProperty;
import app.property.ListValidatedProperty;
import app.property.Property.Access;
import app.property.StringProperty;

import java.util.Map;

/**
 * Hosts a ChartView and mirrors its styling in fields. buildLayout must create the view before
 * any setter or updateChart runs, because they all dereference chartView.
 */
public class ChartContainer extends WireContainer {
    
    public enum ChartType {
        AREA("area"), 
        COLUMN("column"), 
        LINE("line"), 
        PIE("pie"), 
        STACKED_COLUMN("stackedcolumn");

        /**
         * Lowercase text that toString returns in place of the constant name.
         */
        private final String label;

        private ChartType(String label) {
            this.label = label;
        }

        /**
         * Returns the label rather than the enum name, so STACKED_COLUMN prints as stackedcolumn.
         */
        @Override
        public String toString() {
            return label; 
        }
    }
    
    /**
     * Read once from the charttype property in buildLayout and null until then, so getChartType
     * cannot run before the first build.
     */
    private ChartType chartType;
    /**
     * Chart title, passed to ChartData on each updateChart together with the two axis titles
     * below.
     */
    private String title;
    private String recordFilter;
    private String statusFilter;
    private String valueAxisTitle;
    private String categoryAxisTitle;
    /**
     * Read in buildLayout and exposed only through getLegendLocation.
     */
    private String legendLocation;

    /**
     * Style fields for the three text groups. Each setter below stores its field and copies the
     * value into the matching ChartView font properties.
     */
    private String titleFontFamily;
    private String titleForegroundColor;
    private String axisFontFamily;
    private String axisForegroundColor;
    private String labelFontFamily;
    private String labelForegroundColor;

    /**
     * Both stay false unless buildLayout finds the attribute or a setter runs. updateChart
     * reapplies them after every reload.
     */
    private boolean horizontalGridVisible = false;
    private boolean verticalGridVisible = false;

    /**
     * One slot per entry in colorKeys. The fill loop in buildLayout assumes exactly 10 of each.
     */
    private String[] colors = new String[10];

    /**
     * Defaults that are kept when buildLayout finds no size attribute: 16 for the title and 14 for
     * axes and labels. The float literals widen to double exactly.
     */
    private double titleFontSize = 16f;
    private double axisFontSize = 14f;
    private double labelFontSize = 14f;

    private boolean titleFontBold = false;
    private boolean titleFontItalic = false;
    private boolean titleFontUnderline = false;

    /**
     * Background color as a packed int. It is set from the background attribute or from
     * setBackground, and updateChart reapplies it after each data refresh.
     */
    private int background = 0;
    private boolean axisFontBold = false;
    private boolean axisFontItalic = false;
    private boolean axisFontUnderline = false;

    private boolean labelFontBold = false;
    private boolean labelFontItalic = false;
    private boolean labelFontUnderline = false;

    /**
     * Created once in buildLayout and reused. updateChart removes and re-adds this same instance.
     */
    private ChartView chartView;
    /**
     * Attribute names read into colors by index, so colors[0] comes from color1 and colors[9] from
     * color10.
     */
    private static final String[] colorKeys = { "color1", "color2", "color3", "color4", "color5", "color6", "color7",
        "color8", "color9", "color10" };

    /**
     * Adapter built from the latest ListData. Each updateChart that obtains a non-null ListData
     * replaces it.
     */
    private ChartData chartAdapter;

    /**
     * Resolved by name on each updateChart, so the container's current data source name is used at
     * every update.
     */
    private DataSource chartData;

    public ChartContainer(Context context) {
        super(context);
    }

    /**
     * Rebuilds the chart from the container's data source. The view is detached first and added
     * back both on the empty-data early return and after the try block, so failures caught there
     * still leave it in the container. When the source has no results, a localized message
     * replaces the chart.
     */
    private void updateChart() {
    	this.removeView(chartView);
    
        // Looked up by name from the root view each time, rather than cached across updates.
        chartData = getRootView().getDataSourceByName(getDataSource());

        if (chartData.getResultCount() == 0) {
            chartView.showMessage(LanguageManager.getString(0, "ChartErrorMissingData"));
            addView(chartView);
            return;
        }

        // Column names come from the wire node's attributes. The array below passes them to
        // createFromWireDataSource in the order values, series, category sequence, category label.
        WireNode node = getWireNode();
        String categoryLabel = node.getAttribute("categorylabel");
        String categorySequence = node.getAttribute("categorysequence");
        String series = node.getAttribute("series");
        String values = node.getAttribute("values");

        try {
            ListData listData = ListData.createFromWireDataSource(this, chartData, new String[]{
                values, series, categorySequence, categoryLabel
            });
            // A null ListData leaves the adapter unchanged, but the view is still re-attached
            // below.
            if (listData != null) {
                chartAdapter = new ChartData(listData, title, categoryAxisTitle, valueAxisTitle);
                chartView.setChartDataAdapter(chartAdapter);
                // The adapter is attached to the view before load and refresh, so the refresh
                // draws the freshly loaded data.
                chartAdapter.load();
                chartView.refresh();

                // Set the properties on the chart.
                chartView.setBackgroundColor(background);
                // Going through the setters rather than the view directly also re-runs
                // updateGridLines for the new data.
                setHorizontalGridVisible(horizontalGridVisible);
                setVerticalGridVisible(verticalGridVisible);
            }
        } catch (ChartException e) {
            chartView.showMessage(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        addView(chartView);
    }

    public boolean isAxisFontBold() {
        return axisFontBold;
    }

    /**
     * Lets the base class refresh first, then rebuilds the chart so it reflects the new rows.
     */
    @Override
    protected void refreshFromDataSource() {
        super.refreshFromDataSource();
        updateChart();
    }

    public boolean isAxisFontItalic() {
        return axisFontItalic;
    }

    public boolean isAxisFontUnderline() {
        return axisFontUnderline;
    }

    public boolean isLabelFontBold() {
        return labelFontBold;
    }

    public boolean isLabelFontItalic() {
        return labelFontItalic;
    }

    public boolean isLabelFontUnderline() {
        return labelFontUnderline;
    }

    public boolean isTitleFontBold() {
        return titleFontBold;
    }

    public boolean isTitleFontItalic() {
        return titleFontItalic;
    }

    public boolean isTitleFontUnderline() {
        return titleFontUnderline;
    }

    /**
     * Registers editable properties for grid visibility and for the title, axis and label fonts.
     * Each override applies the value through the matching setter before super.setValue stores it,
     * so if the setter throws, the stored property value is left unchanged.
     */
    @Override
    public void loadAttributes() {
        super.loadAttributes();

        // The TRUE default belongs to the property, while the grid fields themselves start false.
        PropertyMap.add(new BooleanProperty("horizontalgridvisible", Access.ReadWrite, Boolean.TRUE) {
                    @Override
                    public void setValue(Boolean value) {
                        setHorizontalGridVisible(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("verticalgridvisible", Access.ReadWrite, Boolean.TRUE) {
                    @Override
                    public void setValue(Boolean value) {
                        setVerticalGridVisible(value);
                        super.setValue(value);
                    }
                });      
        // Read-only and defaulting to LINE. buildLayout reads it once into chartType.
        PropertyMap.add(new ListValidatedProperty<ChartType>("charttype", Access.ReadOnly, ChartType.LINE,
                ChartType.values()));
        // Font sizes travel as strings. A value such as 18.5 is parsed with Double.parseDouble,
        // and a non-numeric string throws NumberFormatException before anything is stored.
        PropertyMap.add(new StringProperty("titlefontsize", Access.ReadWrite, "16.0") {
                    @Override
                    public void setValue(String value) {
                        setTitleFontSize(Double.parseDouble(value));
                        super.setValue(value);
                    }
                });
        // Family and color properties have no default, and their strings pass straight through to
        // the view.
        PropertyMap.add(new StringProperty("titlefontfamily", Access.ReadWrite) {
                    @Override
                    public void setValue(String value) {
                        setTitleFontFamily(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new StringProperty("titlefontcolor", Access.ReadWrite) {
                    @Override
                    public void setValue(String value) {
                        setTitleForegroundColor(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("titlefontbold", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setTitleFontBold(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("titlefontitalic", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setTitleFontItalic(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("titlefontunderline", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setTitleFontUnderline(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new StringProperty("axisfontsize", Access.ReadWrite, "14.0") {
                    @Override
                    public void setValue(String value) {
                        setAxisFontSize(Double.parseDouble(value));
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new StringProperty("axisfontfamily", Access.ReadWrite) {
                    @Override
                    public void setValue(String value) {
                        setAxisFontFamily(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new StringProperty("axisfontcolor", Access.ReadWrite) {
                    @Override
                    public void setValue(String value) {
                        setAxisForegroundColor(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("axisfontbold", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setAxisFontBold(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("axisfontitalic", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setAxisFontItalic(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("axisfontunderline", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setAxisFontUnderline(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new StringProperty("labelfontsize", Access.ReadWrite, "14.0") {
                    @Override
                    public void setValue(String value) {
                        setLabelFontSize(Double.parseDouble(value));
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new StringProperty("labelfontfamily", Access.ReadWrite) {
                    @Override
                    public void setValue(String value) {
                        setLabelFontFamily(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new StringProperty("labelfontcolor", Access.ReadWrite) {
                    @Override
                    public void setValue(String value) {
                        setLabelForegroundColor(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("labelfontbold", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setLabelFontBold(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("labelfontitalic", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setLabelFontItalic(value);
                        super.setValue(value);
                    }
                });
        PropertyMap.add(new BooleanProperty("labelfontunderline", Access.ReadWrite, Boolean.FALSE) {
                    @Override
                    public void setValue(Boolean value) {
                        setLabelFontUnderline(value);
                        super.setValue(value);
                    }
                });
    }

    /**
     * Because of the null check, the view is created and the attributes are read only on the first
     * call. Later calls only resize the view and rebuild the chart, so after the first build
     * attribute changes reach the chart only through the setters.
     */
    @Override
    public void buildLayout() {
        super.buildLayout();
        if (chartView == null) {
            AttributeManager attrs = getAttributeManager();

            chartView = new ChartView(getContext());

            // Taken from the property map rather than the attribute manager, so it is already a
            // ChartType constant.
            chartType = (ChartType)PropertyMap.getValue("charttype");
            title = attrs.getAttribute("title", this);
            recordFilter = attrs.getAttribute("recordfilter", this);
            statusFilter = attrs.getAttribute("statusfilter", this);

            valueAxisTitle = attrs.getAttribute("valueaxistitle", this);
            categoryAxisTitle = attrs.getAttribute("categoryaxistitle", this);
            legendLocation = attrs.getAttribute("legendlocation", this);

            // Grid flags and font sizes are read only when present, so their field defaults
            // survive. The bold, italic, underline, family and color attributes are read
            // unconditionally.
            if (hasAttribute("horizontalgridvisible")) {
                horizontalGridVisible = attrs.getBoolean("horizontalgridvisible", this);
            }
            if (hasAttribute("verticalgridvisible")) {
                verticalGridVisible = attrs.getBoolean("verticalgridvisible", this);
            }

            if (attrs.hasAttribute("titlefontsize")) {
                // getFloat's result widens into the double field, so a titlefontsize of 20 becomes
                // 20.0.
                titleFontSize = attrs.getFloat("titlefontsize", this);
            }
            titleFontFamily = attrs.getAttribute("titlefontfamily", this);
            titleFontBold = attrs.getBoolean("titlefontbold", this);
            titleFontItalic = attrs.getBoolean("titlefontitalic", this);
            titleFontUnderline = attrs.getBoolean("titlefontunderline", this);
            titleForegroundColor = attrs.getAttribute("titlefontcolor", this);

            // Without a background attribute, the field keeps its starting value.
            if (hasAttribute("background")) {
                background = attrs.getColor("background", this);
            }

            if (attrs.hasAttribute("axisfontsize")) {
                axisFontSize = attrs.getFloat("axisfontsize", this);
            }
            axisFontFamily = attrs.getAttribute("axisfontfamily", this);
            axisFontBold = attrs.getBoolean("axisfontbold", this);
            axisFontItalic = attrs.getBoolean("axisfontitalic", this);
            axisFontUnderline = attrs.getBoolean("axisfontunderline", this);
            axisForegroundColor = attrs.getAttribute("axisfontcolor", this);

            if (attrs.hasAttribute("labelfontsize")) {
                labelFontSize = attrs.getFloat("labelfontsize", this);
            }
            labelFontFamily = attrs.getAttribute("labelfontfamily", this);
            labelFontBold = attrs.getBoolean("labelfontbold", this);
            labelFontItalic = attrs.getBoolean("labelfontitalic", this);
            labelFontUnderline = attrs.getBoolean("labelfontunderline", this);
            labelForegroundColor = attrs.getAttribute("labelfontcolor", this);

            // Copies attributes by index, so i = 2 reads color3 into colors[2].
            for (int i = 0; i < 10; i++) {
                colors[i] = attrs.getAttribute(colorKeys[i], this);
            }

            // Runs after every field is filled, so anything setupChart reads back through this
            // container's getters sees the attribute values.
            chartView.setupChart(this);
        }
        // Layout params are reset on every call, and the container's own height and width then
        // overwrite the fill and wrap values, so the view takes the container's size.
        chartView.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        chartView.getLayoutParams().height = getLayoutParams().height;
        chartView.getLayoutParams().width = getLayoutParams().width;
        setLayoutBuilt(true);
        updateChart();
    }

    public String getAxisFontFamily() {
        return axisFontFamily;
    }

    public double getAxisFontSize() {
        return axisFontSize;
    }

    public String getAxisForegroundColor() {
        return axisForegroundColor;
    }

    /**
     * Returns the ordinal, not the enum, so the default LINE gives 2.
     */
    public int getChartType() {
        return chartType.ordinal();
    }

    /**
     * Returns the field array itself, so changes made by the caller alter the container's colors.
     */
    public String[] getColors() {
        return colors;
    }

    public String getLabelFontFamily() {
        return labelFontFamily;
    }

    public double getLabelFontSize() {
        return labelFontSize;
    }

    public String getLabelForegroundColor() {
        return labelForegroundColor;
    }

    public String getLegendLocation() {
        return legendLocation;
    }

    public String getTitleFontFamily() {
        return titleFontFamily;
    }

    public double getTitleFontSize() {
        return titleFontSize;
    }

    public String getTitleForegroundColor() {
        return titleForegroundColor;
    }

    /**
     * The axis setters change the view's axis font properties and then call applyLabelStyles.
     */
    public void setAxisFontBold(boolean axisFontBold) {
        this.axisFontBold = axisFontBold;
        chartView.getAxisFontProperties().setBold(axisFontBold);
        chartView.applyLabelStyles();
    }

    public void setAxisFontFamily(String axisFontFamily) {
        this.axisFontFamily = axisFontFamily;

        chartView.getAxisFontProperties().setFontFamily(axisFontFamily);
        chartView.applyLabelStyles();    
    }

    public void setAxisFontItalic(boolean axisFontItalic) {
        this.axisFontItalic = axisFontItalic;
        chartView.getAxisFontProperties().setItalic(axisFontItalic);
        chartView.applyLabelStyles();
    }

    public void setAxisFontSize(double axisFontSize) {
        this.axisFontSize = axisFontSize;
        chartView.getAxisFontProperties().setSize(axisFontSize);
        chartView.applyLabelStyles();
    }

    public void setAxisFontUnderline(boolean axisFontUnderline) {
        this.axisFontUnderline = axisFontUnderline;
        chartView.getAxisFontProperties().setUnderline(axisFontUnderline);
        chartView.applyLabelStyles();
    }

    public void setAxisForegroundColor(String axisForegroundColor) {
        this.axisForegroundColor = axisForegroundColor;
        chartView.getAxisFontProperties().setColor(axisForegroundColor);
        chartView.applyLabelStyles();
    }

    /**
     * Parses the color string with 0 as the fallback and stores the int so updateChart can reapply
     * it after a reload. The view gets the color at once.
     */
    @Override
    public void setBackground(String background) {
        super.setBackground(background);

        int backgroundColor = this.parseColor(background, 0);

        this.background = backgroundColor;

        chartView.setBackgroundColor(backgroundColor);
    }

    /**
     * Stores the flag, hands it to the view and redraws the grid lines. updateChart calls this
     * after each reload.
     */
    public void setHorizontalGridVisible(boolean horizontalGridVisible) {
        this.horizontalGridVisible = horizontalGridVisible;
        chartView.setHorizontalGridVisible(horizontalGridVisible);
        chartView.updateGridLines();
    }

    /**
     * The label setters change the view's label font properties and then call applyPlotStyles.
     */
    public void setLabelFontBold(boolean labelFontBold) {
        this.labelFontBold = labelFontBold;
        chartView.getLabelFontProperties().setBold(labelFontBold);
        chartView.applyPlotStyles();
    }

    public void setLabelFontFamily(String labelFontFamily) {
        this.labelFontFamily = labelFontFamily;
        chartView.getLabelFontProperties().setFontFamily(labelFontFamily);
        chartView.applyPlotStyles();
    }

    public void setLabelFontItalic(boolean labelFontItalic) {
        this.labelFontItalic = labelFontItalic;
        chartView.getLabelFontProperties().setItalic(labelFontItalic);
        chartView.applyPlotStyles();
    }

    public void setLabelFontSize(double labelFontSize) {
        this.labelFontSize = labelFontSize;
        chartView.getLabelFontProperties().setSize(labelFontSize);
        chartView.applyPlotStyles();
    }

    public void setLabelFontUnderline(boolean labelFontUnderline) {
        this.labelFontUnderline = labelFontUnderline;
        chartView.getLabelFontProperties().setUnderline(labelFontUnderline);
        chartView.applyPlotStyles();
    }

    public void setLabelForegroundColor(String labelForegroundColor) {
        this.labelForegroundColor = labelForegroundColor;
        chartView.getLabelFontProperties().setColor(labelForegroundColor);
        chartView.applyPlotStyles();
    }

    /**
     * The title setters change the title font properties and then call updateTitle.
     */
    public void setTitleFontBold(boolean titleFontBold) {
        this.titleFontBold = titleFontBold;
        chartView.getTitleFontProperties().setBold(titleFontBold);
        chartView.updateTitle();
    }

    public void setTitleFontFamily(String titleFontFamily) {
        this.titleFontFamily = titleFontFamily;
        chartView.getTitleFontProperties().setFontFamily(titleFontFamily);
        chartView.updateTitle();
    }

    public void setTitleFontItalic(boolean titleFontItalic) {
        this.titleFontItalic = titleFontItalic;
        chartView.getTitleFontProperties().setItalic(titleFontItalic);
        chartView.updateTitle();
    }

    public void setTitleFontSize(double titleFontSize) {
        this.titleFontSize = titleFontSize;
        chartView.getTitleFontProperties().setSize(titleFontSize);
        chartView.updateTitle();
    }

    public void setTitleFontUnderline(boolean titleFontUnderline) {
        this.titleFontUnderline = titleFontUnderline;
        chartView.getTitleFontProperties().setUnderline(titleFontUnderline);
        chartView.updateTitle();
    }

    public void setTitleForegroundColor(String titleForegroundColor) {
        this.titleForegroundColor = titleForegroundColor;
        chartView.getTitleFontProperties().setColor(titleForegroundColor);
        chartView.updateTitle();
    }

    /**
     * Mirrors setHorizontalGridVisible for the vertical grid.
     */
    public void setVerticalGridVisible(boolean verticalGridVisible) {
        this.verticalGridVisible = verticalGridVisible;
        chartView.setVerticalGridVisible(verticalGridVisible);
        chartView.updateGridLines();
    }

	/**
	 * This container ignores load parameters.
	 */
	@Override
	public void applyOnLoad(Map<String, String> params) {
	}
}
