/*
 * Contract for reorderable adapters: per-position movability, the row layout, and moving an item.
 */
package adapters;

public interface ReorderableList {
    boolean isItemMovable(int position);

    int getLayoutResId();

    void moveItem(int from, int to);
}
