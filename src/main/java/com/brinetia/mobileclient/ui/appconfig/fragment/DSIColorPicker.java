package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV colour picker: a saturation/value square with a hue bar on its right. Touching either one
 * sets the colour and tells the listener; setColor moves the markers without telling it.
 */
public class DSIColorPicker extends View {

	private static final float HUE_BAR_FRACTION = 0.12f;

	private final float[] hsv = new float[] {0f, 0f, 1f};
	private int alpha = 255;
	private OnColorChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF square = new RectF();
	private final RectF hueBar = new RectF();
	private boolean trackingHue;

	public DSIColorPicker(Context context) {
		this(context, null);
	}

	public DSIColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		marker.setStyle(Paint.Style.STROKE);
		marker.setStrokeWidth(3f);
		setFocusable(true);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		alpha = Color.alpha(color);
		Color.colorToHSV(color, hsv);
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float pad = 4f;
		float barWidth = w * HUE_BAR_FRACTION;
		square.set(pad, pad, w - barWidth - 3 * pad, h - pad);
		hueBar.set(w - barWidth - pad, pad, w - pad, h - pad);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (square.isEmpty()) {
			return;
		}
		int pure = Color.HSVToColor(new float[] {hsv[0], 1f, 1f});
		Shader value = new LinearGradient(square.left, square.top, square.left, square.bottom,
				Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader saturation = new LinearGradient(square.left, square.top, square.right, square.top,
				Color.WHITE, pure, Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(square, paint);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] {360f - i * 60f, 1f, 1f});
		}
		paint.setShader(new LinearGradient(hueBar.left, hueBar.top, hueBar.left, hueBar.bottom,
				hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueBar, paint);
		paint.setShader(null);

		float sx = square.left + hsv[1] * square.width();
		float sy = square.top + (1f - hsv[2]) * square.height();
		marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(sx, sy, 8f, marker);
		float hy = hueBar.top + (1f - hsv[0] / 360f) * hueBar.height();
		marker.setColor(Color.BLACK);
		canvas.drawRect(hueBar.left - 2f, hy - 3f, hueBar.right + 2f, hy + 3f, marker);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				trackingHue = x >= hueBar.left - 4f;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				break;
			default:
				return super.onTouchEvent(event);
		}
		if (trackingHue) {
			hsv[0] = 360f * (1f - clamp((y - hueBar.top) / hueBar.height()));
			if (hsv[0] >= 360f) {
				hsv[0] = 0f;
			}
		} else {
			hsv[1] = clamp((x - square.left) / square.width());
			hsv[2] = 1f - clamp((y - square.top) / square.height());
		}
		invalidate();
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
		return true;
	}

	private static float clamp(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
