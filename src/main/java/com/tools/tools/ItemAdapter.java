package com.tools.tools;

import android.app.Activity;

import adapter.ListItemAdapter;

/**
 * List adapter of ViewProvider rows; each row is its item's createView().
 */
public class ItemAdapter extends ListItemAdapter<ViewProvider> {

	public ItemAdapter(Activity activity) {
		super(activity);
	}
}
