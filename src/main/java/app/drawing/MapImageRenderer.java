/*
 * Draws route polylines into a fixed-height bitmap. render builds one paint, sizes the bitmap from
 * the label widths, fills the background and draws each route entry. When road length is shown, it
 * then adds the from and to labels along the bottom. The same Paint is shared by every step, so
 * its style and stroke width change between them.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import util.StringUtils;

public class MapImageRenderer {

	private static int STROKE_WIDTH = 5;
	private static int TEXT_SIZE = 20;
	private static int MIN_WIDTH = 720;
	private static int HEIGHT = 250;
	private static int PADDING = 20;
	private static float TEXT_STROKE_WIDTH = 1.5f;

	private static Bitmap drawLabels(String fromLabel, String toLabel, Paint rectPaint,
			Bitmap bitmap, double scale) {
		Canvas canvas = new Canvas(bitmap);

		if (fromLabel != null) {
			// Both baselines sit at HEIGHT*scale, inside the PADDING row. The from label is inset
			// 5*scale from the left, but the to label's right inset of 5 is not scaled.
			canvas.drawText(fromLabel, (int) (5 * scale), (int) (HEIGHT * scale), rectPaint);
		}

		if (toLabel != null) {
			int toWidth = (int) rectPaint.measureText(toLabel);

			canvas.drawText(toLabel, bitmap.getWidth() - toWidth - 5, (int) (HEIGHT * scale), rectPaint);
		}
		return bitmap;
	}

	public static Bitmap render(String[] polyPoints, String fromLabel, String toLabel,
			int bgcolor, int lineColor, boolean hasRoadLength, double scale) {

		Paint rectPaint = createPaint(lineColor);

		Bitmap bitmap = createBitmap(hasRoadLength, measureWidth(fromLabel,
				toLabel, rectPaint), scale);

		Canvas canvas = prepareCanvas(bgcolor, rectPaint, bitmap);

		drawRoute(polyPoints, rectPaint, canvas);

		// Labels need road length and at least one label that StringUtils.isEmpty does not flag.
		// Text is drawn in the paint's STROKE style, so 1.5 sets the outline thickness.
		if (hasRoadLength && (!StringUtils.isEmpty(fromLabel) || !StringUtils.isEmpty(toLabel))) {
			rectPaint.setStrokeWidth(TEXT_STROKE_WIDTH);
			bitmap = drawLabels(fromLabel, toLabel, rectPaint, bitmap, scale);
		}
		return bitmap;
	}

	private static void drawRoute(String[] polyPoints, Paint rectPaint, Canvas canvas) {
		float startX = 0, startY = 0;

		// Each entry from index 1 on is a comma-separated list of "x:y" pairs drawn as one path;
		// index 0 is not drawn.
		for (int i = 1; i < polyPoints.length; i++) {
			String[] points = StringUtils.split(polyPoints[i], ',');
			float posx = 0, posy = 0;
			float oldX = 0, oldY = 0;
			Point oldPoint = null;
			boolean isPoint = false;
			Path path = new Path();
			path.reset();
			for (int j = 0; j < points.length; j++) {

				if (points.length > 1) { // more than one point?
					isPoint = true;
				}
				String[] pointCoords = StringUtils.split(points[j], ':');
				try {

					// If a pair fails to parse, the previous coordinates stay. A pair with no y
					// part updates only x.
					posx = Float.valueOf(pointCoords[0]).floatValue();
					posy = Float.valueOf(pointCoords[1]).floatValue();
				} catch (Exception e) {
					// invalid;
				}

				Point point = new Point((int) posx, (int) posy);
				if (oldPoint != null) {

					// Axis-aligned steps become straight lines. Other steps become a quadratic
					// curve controlled by the previous point and ending at the midpoint, e.g. 0:0
					// then 10:10 gives quadTo(0, 0, 5, 5). Steps under 1 on both axes, measured
					// from the int-truncated old point, draw nothing.
					if (posx == oldPoint.x || posy == oldPoint.y) {
						path.lineTo(posx, posy);
					} else {
						float difx = Math.abs(posx - oldPoint.x);
						float dify = Math.abs(posy - oldPoint.y);

						// draw smooth line only if there are points are
						// noticeably away from each other
						if (difx >= 1 || dify >= 1) {
							path.quadTo(oldX, oldY, (posx + oldX) / 2, (posy + oldY) / 2);
						}
					}

					oldX = posx;
					oldY = posy;
				}

				if (oldPoint == null) {
					// initial point
					path.moveTo(posx, posy);
					startX = posx;
					oldX = posx;

					startY = posy;
					oldY = posy;
				}
				oldPoint = point;
			}

			// A single-point entry becomes a filled dot of radius 5. STROKE is restored afterwards
			// because later entries and the labels reuse the paint.
			if (startX == oldX && startY == oldY && !isPoint) {
				// single location
				rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(oldX, oldY, 5f, rectPaint);
				rectPaint.setStyle(Paint.Style.STROKE);
			} else {
				canvas.drawPath(path, rectPaint);
			}
		}
	}

	private static Bitmap createBitmap(boolean hasRoadLength, int width, double scale) {
		// With road length, width is at least MIN_WIDTH and height gains PADDING; otherwise the
		// size is MIN_WIDTH by HEIGHT. E.g. width 800 at scale 1.5 gives 1200 by 405.
		width = hasRoadLength ? MIN_WIDTH >= width ? MIN_WIDTH : width : MIN_WIDTH;
		return Bitmap.createBitmap((int) (width*scale), 
				(int) ((hasRoadLength ? HEIGHT + PADDING : HEIGHT) * scale),
				Bitmap.Config.RGB_565);
	}

	private static Canvas prepareCanvas(int bgcolor, Paint rectPaint, Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(bitmap, 0, 0, rectPaint);

		// option: clears the image and allows us to set a background color.
		canvas.drawColor(bgcolor);
		return canvas;
	}

	private static Paint createPaint(int lineColor) {
		Paint rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setDither(true);
		rectPaint.setColor(lineColor);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeJoin(Paint.Join.ROUND);
		rectPaint.setStrokeCap(Paint.Cap.ROUND);
		rectPaint.setStrokeWidth(STROKE_WIDTH);
		rectPaint.setTextSize(TEXT_SIZE);

		return rectPaint;
	}

	/**
	 * A null label counts as 0, and the 20 gap is added only when both widths are non-zero. The
	 * result never falls below MIN_WIDTH: 300 and 200 give 520, raised to 720, while 400 and 380
	 * give 800.
	 */
	private static int measureWidth(String fromLabel, String toLabel, Paint rectPaint) {
		int fromLabelWidth = fromLabel == null ? 0 : (int) rectPaint
				.measureText(fromLabel);
		int toLabelWidth = toLabel == null ? 0 : (int) rectPaint
				.measureText(toLabel);
		int totalLabelWidth = fromLabelWidth + toLabelWidth;

		if (fromLabelWidth != 0 && toLabelWidth != 0) {
			totalLabelWidth += 20;
		}

		if (totalLabelWidth <= MIN_WIDTH) {
			totalLabelWidth = MIN_WIDTH;
		}

		return totalLabelWidth;
	}

}
