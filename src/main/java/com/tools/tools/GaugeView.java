/*
 * A round gauge drawn into a square of side size: a 270-degree arc, a translucent hub and a label
 * curved over the top, a needle turned by percent, and the percent as text at the bottom. Stroke
 * width, text size and arcSize are all fixed fractions of size in the constructor. setPercent
 * stores the value and invalidates the view, which leads to onDraw running again. Values above 80
 * switch the arc, needle and text to red.
 */
package com.tools.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.pelsaza.paid.R;

public class GaugeView extends View {
	String label;
	float size;
	int percent;
	Paint paint;
	float strokeWidth;
	float textSize;
	int normalColor;
	public int arcSize;
	
	public GaugeView(Context context,String label, float size, int percent) {
		super(context);
		this.label = label;
		this.size = size;
		this.arcSize = (int) (size - size / 13.0f);
		this.percent = percent;
		this.paint = new Paint();
		this.strokeWidth = size / 50.0f;
		this.textSize = size / 4.0f;
		this.normalColor = DeviceSettings.getThemeColor(context, R.attr.color_cpu);
		
	}

	public void setPercent(int percent){
		this.percent = percent;
		this.invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(normalColor);

		if (percent > 80) {
			paint.setColor(Color.RED);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(textSize);
		paint.setStrokeWidth(strokeWidth);
		paint.setTextAlign(Paint.Align.CENTER);

		// The arc starts at 135 degrees, the lower left, and sweeps 270 degrees clockwise to the
		// lower right, leaving a gap at the bottom.
		canvas.drawArc(new RectF(strokeWidth / 2f, strokeWidth / 2f, size-strokeWidth, size-strokeWidth), 135f, 270f, false, paint);

		paint.setStyle(Paint.Style.FILL);

		// The bounds reach a quarter of size past each side, and the 180-to-360 half is the upper
		// arc, so the label curves flatter over the top.
		RectF labelBounds = new RectF(-size / 4f, 0f, size+ size / 4f, size);
		Path labelPath = new Path();
		labelPath.addArc(labelBounds, 180f, 180f);

		paint.setAlpha(127);

		canvas.drawCircle(size/2f, size/2f, size / 18f, paint);

		// A positive vertical offset moves the label below the path, into the gauge.
		canvas.drawTextOnPath(label, labelPath, 0.0f, textSize + size/10f, paint);

		// setColor also resets alpha, so this undoes the 127 alpha and the needle and text are
		// drawn opaque.
		paint.setColor(normalColor);

		if (percent > 80) {
			paint.setColor(Color.RED);
		}

		canvas.save();
		// The needle is drawn pointing up, so it is turned by 2.7 degrees per percent (270/100):
		// 0% gives -135 (lower left), 50% gives 0 (straight up) and 100% gives 135 (lower right).
		canvas.rotate(-135f + 2.7f * percent, size/2f, size/2f);
		canvas.drawCircle(size/2f, size/2f, size / 26f, paint);
		canvas.drawLine(size/2f, (size/2f) + (size/12f), size/2f, size/9f, paint);
		canvas.restore();
		canvas.drawText(percent + "%", size / 2f, size - (textSize / 3.0f), paint);
	}
}
