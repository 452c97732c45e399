/*
 * Keeps only the nested scroll axes accepted most recently by a parent. The type is ignored, so
 * stopping any type resets the axes to none for all types.
 */
package viewsupport;

import android.view.View;
import android.view.ViewGroup;

public class ScrollParentHelper
{

	private int axes;

	public ScrollParentHelper(ViewGroup viewGroup)
	{}

	public int getNestedScrollAxes()
	{
		return axes;
	}

	public void onNestedScrollAccepted(View child, View target, int axes)
	{
		onNestedScrollAcceptedForType(child, target, axes, 0);
	}

	public void onNestedScrollAcceptedForType(View child, View target, int axes, int type)
	{
		this.axes = axes;
	}

	public void onStopNestedScroll(View target)
	{
		onStopNestedScrollForType(target, 0);
	}

	public void onStopNestedScrollForType(View target, int type)
	{
		axes = View.SCROLL_AXIS_NONE;
	}

}
