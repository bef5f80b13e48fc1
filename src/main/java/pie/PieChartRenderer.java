/*
 * Draws pie slices: each draw refreshes the LayoutException built over the chart, then, for every
 * visible item, gets the chart's renderer for the slice formatter's renderer class and has it draw
 * the slice into the canvas rectangle.
 */
package pie;

import app.chart.IntHolder;
import app.chart.LayoutException;
import app.chart.Session;

import android.graphics.Canvas;
import android.graphics.RectF;

import app.widget.UserAction;

import com.androidplot.pie.PieChart;

public class PieChartRenderer extends UserAction {
    private LayoutException<? extends PieSlice, ? extends PieFormatter> layout;
    private PieChart chart;

    public PieChartRenderer(Session session, PieChart chart, IntHolder widthHeight) {
        super(session, widthHeight);
        this.chart = chart;
        this.layout = new LayoutException<PieSlice, PieFormatter>(chart);
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF canvasRect) {
        layout.update();
        for (LayoutException.CursorWrapper cursorWrapper : layout.getItems()) {
            if(cursorWrapper.isVisible()) {
                // The cast relies on the formatter naming CursorWrapper as its renderer class, as
                // PieFormatter does.
                CursorWrapper renderer = (CursorWrapper) chart.getRenderer(cursorWrapper.getSeries().getFormatter().getRendererClass());
                renderer.drawSlice(canvas, canvasRect, cursorWrapper.getSeries(), layout);
            }
        }
    }
}
