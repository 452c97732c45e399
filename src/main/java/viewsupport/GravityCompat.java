/*
 * Applies gravity with layout direction on API 17 and later, and falls back to the
 * direction-unaware calls on older versions.
 */
package viewsupport;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;

public final class GravityCompat
{

	public static void applyGravity(final int gravity, final int w, final int h, final Rect container, final Rect outRect,
	final int layoutDirection)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			Gravity.apply(gravity, w, h, container, outRect, layoutDirection);
		}
		else
		{
			Gravity.apply(gravity, w, h, container, outRect);
		}
	}
	

	public static int getAbsoluteGravity(int gravity, int layoutDirection)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return Gravity.getAbsoluteGravity(gravity, layoutDirection);
		}
		else
		{
			// Clearing the relative flag turns START into LEFT and END into RIGHT, so the layout
			// is treated as left-to-right.
			return gravity & ~Gravity.RELATIVE_LAYOUT_DIRECTION;
		}
	}
	
	

}
