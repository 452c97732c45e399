/*
 * Holds the adapter's items in a private ArrayList and registers each one with the parent's id map
 * at construction, so an item keeps its id when it is reordered. moveItem changes that list and
 * then refreshes attached views.
 */
package adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBackedAdapter extends StableIdAdapter {

    private ArrayList<Object> items = new ArrayList<Object>();

    private int layoutResId;

    public ListBackedAdapter(Context context, List<?> items, int layoutResId) {
        this.layoutResId = layoutResId;
        fillItems(items);
    }

    private void fillItems(List<?> items) {
        addAll(items);
        this.items.addAll(items);
    }

    @Override
    public int getLayoutResId() {
        return layoutResId;
    }

    @Override
    public boolean isItemMovable(int position) {
        return true;
    }

    @Override
    public void moveItem(int from, int to) {
        // Targets at or past the end are ignored, so to must be below the current count; from is
        // not checked here.
        if (to < getCount()) {
            ListUtils.moveElement(items, from, to);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}
