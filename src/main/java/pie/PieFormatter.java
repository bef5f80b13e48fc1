/*
 * Holds the six Paint objects used to draw a pie slice (fill, edge, highlight, label line, label
 * and legend) and names CursorWrapper as its renderer. Both constructors give edge, highlight and
 * label line an anti-aliased stroke of width 3, labels white centred text of size 18, and the
 * legend white with width 3. The Integer constructor also sets the fill colour.
 */
package pie;

import app.chart.Delimiters;
import app.chart.GatewaySettings;

import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.pie.PieChart;

public class PieFormatter extends Delimiters<PieChart> {

    private Paint fillPaint;
    private Paint highlightPaint;
    private Paint edgePaint;
    private Paint labelLinePaint;
    private Paint labelPaint;
    private Paint legendPaint;

    /**
     * Leaves the fill paint at Paint defaults; only the other five paints are styled.
     */
    public PieFormatter() {
        super();
        setFillPaint(new Paint());

        setEdgePaint(new Paint());
        getEdgePaint().setStyle(Paint.Style.STROKE);
        getEdgePaint().setStrokeWidth(3f);
        getEdgePaint().setAntiAlias(true);

        setHighlightPaint(new Paint());
        getHighlightPaint().setStyle(Paint.Style.STROKE);
        getHighlightPaint().setStrokeWidth(3f);
        getHighlightPaint().setAntiAlias(true);

        setLabelLinePaint(new Paint());
        getLabelLinePaint().setStyle(Paint.Style.STROKE);
        getLabelLinePaint().setStrokeWidth(3f);
        getLabelLinePaint().setAntiAlias(true);

        setLabelPaint(new Paint());
        getLabelPaint().setColor(Color.WHITE);
        getLabelPaint().setTextSize(18f);
        getLabelPaint().setAntiAlias(true);
        getLabelPaint().setTextAlign(Paint.Align.CENTER);

        setLegendPaint(new Paint());
        getLegendPaint().setColor(Color.WHITE);
        getLegendPaint().setStrokeWidth(3f);
    }

    /**
     * PieChartRenderer passes this class to chart.getRenderer, so it must match the type that
     * createRenderer builds.
     */
    @Override
    public Class<? extends GatewaySettings> getRendererClass() {
        return CursorWrapper.class;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public Paint getHighlightPaint() {
        return highlightPaint;
    }

    public Paint getLegendPaint() {
        return legendPaint;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public Paint getEdgePaint() {
        return edgePaint;
    }

    public Paint getLabelLinePaint() {
        return labelLinePaint;
    }

    /**
     * Builds the renderer for a chart; getRendererClass must name this same class.
     */
    @Override
    public GatewaySettings createRenderer(PieChart view) {
        return new CursorWrapper(view);
    }

    /**
     * Setters replace the paint object instead of restyling it, and the getters return the stored
     * object, so changes made through a getter apply to this formatter.
     */
    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    public void setHighlightPaint(Paint highlightPaint) {
        this.highlightPaint = highlightPaint;
    }

    public void setLegendPaint(Paint legendPaint) {
        this.legendPaint = legendPaint;
    }

    public void setLabelPaint(Paint labelPaint) {
        this.labelPaint = labelPaint;
    }

    public void setEdgePaint(Paint edgePaint) {
        this.edgePaint = edgePaint;
    }

    public void setLabelLinePaint(Paint labelLinePaint) {
        this.labelLinePaint = labelLinePaint;
    }

    /**
     * Styles the paints like the no-argument constructor, then colours the fill. Example: null
     * gives colour 0, which as an ARGB int is fully transparent, so the fill does not show.
     */
    public PieFormatter(Integer fillColor) {
        super();
        setFillPaint(new Paint());
        setEdgePaint(new Paint());
        getEdgePaint().setStyle(Paint.Style.STROKE);
        getEdgePaint().setStrokeWidth(3f);
        getEdgePaint().setAntiAlias(true);

        setHighlightPaint(new Paint());
        getHighlightPaint().setStyle(Paint.Style.STROKE);
        getHighlightPaint().setStrokeWidth(3f);
        getHighlightPaint().setAntiAlias(true);

        setLabelLinePaint(new Paint());
        getLabelLinePaint().setStyle(Paint.Style.STROKE);
        getLabelLinePaint().setStrokeWidth(3f);
        getLabelLinePaint().setAntiAlias(true);

        setLabelPaint(new Paint());
        getLabelPaint().setColor(Color.WHITE);
        getLabelPaint().setTextSize(18f);
        getLabelPaint().setAntiAlias(true);
        getLabelPaint().setTextAlign(Paint.Align.CENTER);

        setLegendPaint(new Paint());
        getLegendPaint().setColor(Color.WHITE);
        getLegendPaint().setStrokeWidth(3f);

        if(fillColor != null) {
            getFillPaint().setColor(fillColor);
        } else {
            getFillPaint().setColor(0);
        }
    }

}
