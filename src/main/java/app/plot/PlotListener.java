/*
 * Declares callbacks that receive the plot and its canvas before and after drawing.
 */
package app.plot;

import android.graphics.Canvas;

import com.androidplot.Plot;

public interface PlotListener {
    void onBeforeDraw(Plot source, Canvas canvas);

    void onAfterDraw(Plot source, Canvas canvas);
}
