package adapter;

import com.tools.tools.ViewProvider;

/**
 * One row of a {@link ListItemAdapter}: a {@link ViewProvider}, so the item builds its own view.
 */
public abstract class ListItem extends ViewProvider {
}
