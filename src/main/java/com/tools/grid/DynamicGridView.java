package com.tools.grid;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.GridView;

import adapters.ReorderableList;

/**
 * A grid whose cells can be reordered. startEditMode picks a cell up; while the finger moves over
 * another cell the picked item is moved there through the adapter (which must be a
 * ReorderableList) and the drag listener is told. Lifting the finger reports a drop.
 */
public class DynamicGridView extends GridView {

    public interface DragListener {
        void onItemMoved(int from, int to);

        void onItemPicked(int position);
    }

    public interface DropListener {
        void onActionDrop();
    }

    private DragListener dragListener;
    private DropListener dropListener;
    private boolean editMode;
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public void setOnDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setOnDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void startEditMode(int position) {
        editMode = true;
        dragPosition = position;
        requestDisallowInterceptTouchEvent(true);
        if (dragListener != null) dragListener.onItemPicked(position);
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                ReorderableList list = (ReorderableList) getAdapter();
                if (target != INVALID_POSITION && target != dragPosition && list.isItemMovable(target)) {
                    list.moveItem(dragPosition, target);
                    if (dragListener != null) dragListener.onItemMoved(dragPosition, target);
                    dragPosition = target;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dropListener != null) dropListener.onActionDrop();
                else stopEditMode();
                break;
        }
        return true;
    }
}
