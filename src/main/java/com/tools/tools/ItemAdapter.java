package com.tools.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of ViewProvider rows; each row is its item's createView().
 */
public class ItemAdapter extends BaseAdapter {

	Activity activity;

	List<ViewProvider> items = new ArrayList<ViewProvider>();

	public ItemAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setItems(List<ViewProvider> items) {
		this.items = new ArrayList<ViewProvider>(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).createView();
	}
}
