/*
 * Implements the child side of nested scrolling for one view. A start call walks up the ancestors
 * to find one that accepts and records it for that scroll type. Later scroll, pre-scroll and fling
 * dispatches go to that parent until a stop call notifies it and clears the slot. Dispatches do
 * nothing and return false while scrolling is disabled or before a parent is recorded, so start
 * must come first. Window-offset arrays report how far the view moved on screen while the parent
 * handled the event.
 */
package viewsupport;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewParentCompat;

public class NestedScrollingHelper
{
	private final View view;
	private boolean nestedScrollingEnabled;
	private ViewParent touchParent;
	private ViewParent nonTouchParent;
	private int[] tempOffsets;

	public NestedScrollingHelper(View view)
	{
		this.view = view;
	}

	// type 0 is touch scrolling, type 1 non-touch scrolling
	private ViewParent getParentForType(int type)
	{
		switch (type)
		{
			case 0:
			{
				return touchParent;
			}
			case 1:
			{
				return nonTouchParent;
			}
		}
		// Any other type has no slot, so it never has a parent and setParentForType ignores it.
		return null;
	}

	private void setParentForType(int type, ViewParent parent)
	{
		switch (type)
		{
			case 0:
			{
				touchParent = parent;
				break;
			}
			case 1:
			{
				nonTouchParent = parent;
				break;
			}
		}
	}

	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		// Flings always go to the touch-scroll parent.
		if (isNestedScrollingEnabled())
		{
			final ViewParent parent = getParentForType(0);
			if (parent != null)
			{
				return ViewParentCompat.onNestedFling(parent, view, velocityX, velocityY, consumed);
			}
		}

		return false;
	}

	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		if (isNestedScrollingEnabled())
		{
			final ViewParent parent = getParentForType(0);
			if (parent != null)
			{
				return ViewParentCompat.onNestedPreFling(parent, view, velocityX, velocityY);
			}
		}
		return false;
	}

	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return dispatchNestedPreScrollForType(dx, dy, consumed, offsetInWindow, 0);
	}

	public boolean dispatchNestedPreScrollForType(int dx, int dy, int[] consumed, int[] offsetInWindow, int type)
	{
		if (isNestedScrollingEnabled())
		{
			final ViewParent parent = getParentForType(type);
			if (parent == null)
			{
				return false;
			}

			boolean consumedNested = false;
			// With zero deltas the parent is not called, the offset is zeroed, and the method
			// returns false.
			if (dx != 0 || dy != 0)
			{
				int startX = 0;
				int startY = 0;
				if (offsetInWindow != null)
				{
					view.getLocationInWindow(offsetInWindow);
					startX = offsetInWindow[0];
					startY = offsetInWindow[1];
				}

				// A caller with no array of its own gets a reused scratch array, so the parent
				// still has somewhere to write.
				if (consumed == null)
				{
					if (tempOffsets == null)
						tempOffsets = new int[2];

					consumed = tempOffsets;
				}
				// The array is cleared first so that only what the parent writes counts as
				// consumed.
				consumed[0] = 0;
				consumed[1] = 0;
				ViewParentCompat.onNestedPreScroll(parent, view, dx, dy, consumed, type);

				if (offsetInWindow != null)
				{
					// The offset is the end position minus the start: a move from (0, 300) to (0,
					// 260) gives (0, -40).
					view.getLocationInWindow(offsetInWindow);
					offsetInWindow[0] -= startX;
					offsetInWindow[1] -= startY;
				}
				// True only when the parent took some of either delta.
				consumedNested = consumed[0] != 0 || consumed[1] != 0;

			}
			else if (offsetInWindow != null)
			{
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}

			return consumedNested;
		}
		return false;
	}

	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return dispatchNestedScrollForType(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow,
		0);
	}

	public boolean dispatchNestedScrollForType(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
	int[] offsetInWindow, int type)
	{
		if (isNestedScrollingEnabled())
		{
			final ViewParent parent = getParentForType(type);
			if (parent == null)
			{
				return false;
			}

			if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0)
			{

				int startX = 0;
				int startY = 0;
				if (offsetInWindow != null)
				{
					view.getLocationInWindow(offsetInWindow);
					startX = offsetInWindow[0];
					startY = offsetInWindow[1];
				}

				ViewParentCompat.onNestedScroll(parent, view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

				if (offsetInWindow != null)
				{
					view.getLocationInWindow(offsetInWindow);
					offsetInWindow[0] -= startX;
					offsetInWindow[1] -= startY;
				}
				// Returns true whenever any delta was sent, whatever the parent did with it.
				return true;
			}
			else if (offsetInWindow != null)
			{
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return false;
	}

	public boolean hasNestedScrollingParent()
	{
		return hasNestedScrollingParentForType(0);
	}

	public boolean hasNestedScrollingParentForType(int type)
	{
		return getParentForType(type) != null;
	}

	public boolean isNestedScrollingEnabled()
	{
		return nestedScrollingEnabled;
	}

	public void setNestedScrollingEnabled(boolean enabled)
	{
		// While scrolling is enabled, any call, even one passing true again, first stops the
		// view's nested scroll through ViewCompat.
		if (nestedScrollingEnabled)
		{
			ViewCompat.stopNestedScroll(view);
		}
		nestedScrollingEnabled = enabled;
	}

	public boolean startNestedScroll(int axes)
	{
		return startNestedScrollForType(axes, 0);
	}

	public boolean startNestedScrollForType(int axes, int type)
	{
		// An already recorded parent is reused without another start or accept call.
		if (hasNestedScrollingParentForType(type))
		{
			return true;
		}

		if (isNestedScrollingEnabled())
		{
			ViewParent parent = view.getParent();
			View child = view;
			// child is the direct child of the current parent on the path to this view, while the
			// target passed is always this view. Ancestors that are not Views leave child
			// unchanged. The method returns false when no ancestor accepts.
			while (parent != null)
			{
				if (ViewParentCompat.onStartNestedScroll(parent, child, this.view, axes, type))
				{
					// The parent is recorded before onNestedScrollAccepted is called, so it is
					// already set during that call.
					setParentForType(type, parent);
					ViewParentCompat.onNestedScrollAccepted(parent, child, view, axes, type);
					// For types other than 0 and 1 nothing is recorded, yet the accepting parent
					// is notified and true is returned.
					return true;
				}
				if (parent instanceof View)
				{
					child = (View) parent;
				}
				parent = parent.getParent();
			}
		}

		return false;
	}

	public void stopNestedScroll()
	{
		stopNestedScrollForType(0);
	}

	public void stopNestedScrollForType(int type)
	{
		final ViewParent parent = getParentForType(type);
		// With no recorded parent nothing is sent, so a second stop has no effect.
		if (parent != null)
		{
			ViewParentCompat.onStopNestedScroll(parent, view, type);
			setParentForType(type, null);
		}

	}
}
