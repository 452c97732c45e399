/*
 * Adapter whose items are themselves TextView instances, returned directly as the row views.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TextListAdapter extends ListBackedAdapter {

	public TextListAdapter(Context context, List<?> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An item that is not a TextView throws ClassCastException. convertView is never reused,
        // so each item's own view is shown.
        TextView tv = (TextView) getItem(position);
        return tv;
    }

}
