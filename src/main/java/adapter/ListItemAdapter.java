package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tools.tools.ViewProvider;

import java.util.Collection;

/**
 * Lists items that build their own rows ({@link ListItem}s or any {@link ViewProvider}); each row
 * is the view its item creates.
 */
public class ListItemAdapter<T extends ViewProvider> extends ArrayAdapter<T> {

    public ListItemAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Replaces the rows with a copy of items, so the caller may change its list afterwards.
     */
    public void setItems(Collection<? extends T> items) {
        clear();
        addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).createView();
    }
}
