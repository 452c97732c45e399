/*
 * A pie chart of filled slices inside a square of side size, followed by white divider lines from
 * the centre. Slice i uses colors[i], which Color.parseColor must accept, and angles[i] as {start,
 * sweep} in degrees. angles must have at least as many rows as colors. setAngles replaces the
 * angles and triggers a redraw.
 */
package com.tools.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class PieChartView extends View {
	RectF bounds;
	Paint paint;
	String[] colors;
	int[][] angles;
	int radius;
	double degreesToRadians;
	
	public PieChartView(Context context,int size, String[] colors, int[][] angles) {
		super(context);
		this.paint = new Paint();
		this.colors = colors;
		this.angles = angles;

		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.2f);
		paint.setStyle(Paint.Style.FILL);
		bounds = new RectF(0f, 0f, size, size);
		// Integer halving: an odd size such as 101 gives a radius of 50.
		radius = size / 2;
		degreesToRadians = Math.PI / 180.0;
	}

	public void setAngles(int[][] angles)
	{
		this.angles = angles;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int i = 0;

		while (i < colors.length)
		{
			paint.setColor(Color.parseColor(colors[i]));

			canvas.drawArc(bounds, angles[i][0], angles[i][1], true, paint);

			i++;
		}

		i = 0;

		paint.setColor(Color.WHITE);

		// Two slices whose second sweep is -360 are treated as one full circle, so no dividers are
		// drawn.
		if (colors.length == 2 && angles[1][1] == -360)
		{
			return;
		}

		while (i < colors.length)
		{
			// A divider is drawn from the centre along the slice's end, start plus sweep degrees. A
			// zero sweep skips it, and y grows downward on the canvas.
			if (angles[i][1] != 0)
			{
				// Slice start 0 with sweep 90 ends at 90 degrees, giving x = 0 and y = radius, so
				// the line runs straight down.
				double x = radius * Math.cos(((angles[i][0] + angles[i][1]) * degreesToRadians));
				double y = radius * Math.sin(((angles[i][0] + angles[i][1]) * degreesToRadians));
				canvas.drawLine(radius, radius, (float) (radius + x), (float) (radius + y), paint);
			}
			i++;
		}
	}

}
