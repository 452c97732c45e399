/*
 * Nested-scrolling parent callbacks extended with a type argument, so start, accept, stop, scroll
 * and pre-scroll can tell touch scrolls from non-touch scrolls.
 */
package viewsupport;

import android.view.View;

import androidx.core.view.NestedScrollingParent;

public interface NestedScrollingCallbacks extends NestedScrollingParent
{
	boolean onStartNestedScroll(View child, View target, int nestedScrollAxes, int type);

	void onNestedScrollAccepted(View child, View target, int nestedScrollAxes, int type);

	void onStopNestedScroll(View target, int type);

	void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

	void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);
}
