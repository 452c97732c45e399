/*
 * Subclasses supply a View through createView; how they build it is left to them.
 */
package com.tools.tools;

import android.view.View;

public abstract class ViewProvider {
	public abstract View createView();
}
