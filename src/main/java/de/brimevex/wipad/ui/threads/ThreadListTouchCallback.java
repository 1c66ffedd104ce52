/*
 * Adds swipe-to-terminate to the thread list. Swiping a row toward its end sends a kill request
 * for that thread and puts the row back, and during the swipe a coloured background with an icon
 * and a "Terminate thread" label is drawn behind it. Reordering by drag is turned off.
 */
package de.brimevex.wipad.ui.threads;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.R;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

public class ThreadListTouchCallback extends ItemTouchHelper.SimpleCallback {

    private ThreadsFragment mThreadsFragment;
    private ThreadListAdapter mThreadListAdapter;

    public ThreadListTouchCallback(ThreadsFragment threadsFragment, ThreadListAdapter threadListAdapter) {
        // No drag directions, and END as the only swipe direction, which is rightward in
        // left-to-right layouts.
        super(0, ItemTouchHelper.END);
        mThreadsFragment = threadsFragment;
        mThreadListAdapter = threadListAdapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Moves are refused.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (direction == ItemTouchHelper.END) {
            // Only sends the kill packet and puts the swiped row back. The entry leaves the list
            // only through deleteItem.
            mThreadListAdapter.killThread(viewHolder.getAdapterPosition());
            mThreadListAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Draws the decoration into the uncovered area first; the super call then moves the row by
        // dX.
        new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addSwipeRightBackgroundColor(mThreadsFragment.getContext().getColor(R.color.colorAccent))
                .addSwipeRightActionIcon(R.drawable.ic_highlight_off_white_24dp)
                .addSwipeRightLabel("Terminate thread")
                .setSwipeRightLabelColor(Color.WHITE)
                .create()
                .decorate();
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
