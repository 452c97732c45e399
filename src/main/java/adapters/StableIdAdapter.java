/*
 * Gives each item a stable id from an insertion counter, keyed by the item object itself, so an
 * item keeps its id after it is moved.
 */
package adapters;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public abstract class StableIdAdapter extends BaseAdapter implements ReorderableList {

    private int nextId = 0;
    private HashMap<Object, Integer> idMap = new HashMap<Object, Integer>();

    protected void addAll(List<?> objects) {
        for (Object o : objects) {
            addItem(o);
        }
    }

    protected void addItem(Object o) {
        // Ids start at 0 and rise by one per call. Adding an equal object again overwrites its id
        // with the new one.
        idMap.put(o, nextId++);
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final long getItemId(int position) {
        // Out-of-range positions give -1 without calling getItem.
        if (position < 0 || position >= idMap.size()) {
            return -1;
        }

        Object item = getItem(position);
        return idMap.get(item);
    }

}
