/*
 * Lets the user delete a log entry by swiping its row toward the end edge, while dragging rows is
 * turned off. ItemTouchHelper calls onSwiped when a swipe completes, and that removes the entry at
 * the row's adapter position from the LogListAdapter it shares with LogFragment. While a row is
 * being swiped, onChildDraw paints a colored background with a delete icon and label under it.
 */
package de.brimevex.wipad.ui.log;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.R;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

public class LogListTouchCallback extends ItemTouchHelper.SimpleCallback {

    private LogFragment mLogFragment;
    private LogListAdapter mLogListAdapter;

    public LogListTouchCallback(LogFragment logFragment, LogListAdapter logListAdapter) {

        // Drag flags of 0 turn off moving rows; the only swipe direction is END.
        super(0, ItemTouchHelper.END);

        mLogFragment = logFragment;
        mLogListAdapter = logListAdapter;

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means no move is ever accepted.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        if (direction == ItemTouchHelper.END) {
            // Delete item
            mLogListAdapter.removeItem(viewHolder.getAdapterPosition());
        }

    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // The decorator draws the background first, and super then offsets the row by dX, so the
        // drawing shows in the strip the row uncovers. The color is read through the fragment's
        // context, so this needs the fragment to be attached.
        new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addSwipeRightBackgroundColor(mLogFragment.getContext().getColor(R.color.colorAccent))
                .addSwipeRightActionIcon(R.drawable.ic_delete_white_24dp)
                .addSwipeRightLabel("Delete")
                .setSwipeRightLabelColor(Color.WHITE)
                .create()
                .decorate();

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    }

}
