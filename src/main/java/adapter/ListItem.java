package adapter;

import android.view.View;

/**
 * One row of a {@link ListItemAdapter}: the item builds its own view.
 */
public abstract class ListItem {

    public abstract View createView();
}
