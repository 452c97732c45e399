/*
 * Static helpers for a view's half width and half height, and for moving one list element to a new
 * index.
 */
package adapters;

import android.view.View;

import java.util.List;

public class ListUtils {

    public static float getHalfWidth(View view) {
        // The integer division runs before abs, so a 7-pixel width yields 3.0, not 3.5.
        return Math.abs((view.getRight() - view.getLeft()) / 2);
    }

    public static float getHalfHeight(View view) {
        return Math.abs((view.getBottom() - view.getTop()) / 2);
    }

    public static void moveElement(List list, int from, int to) {
        // The element is inserted into the shortened list: moving from 0 to 2 turns [A, B, C, D]
        // into [B, C, A, D].
        Object element = list.remove(from);
        list.add(to, element);
    }
}
