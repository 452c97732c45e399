package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Lists {@link ListItem}s; each row is the view its item creates.
 */
public class ListItemAdapter<T extends ListItem> extends ArrayAdapter<T> {

    public ListItemAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).createView();
    }
}
