/*
 * Turns gestures on the connection list into list edits. A vertical drag reorders entries through
 * the adapter, a swipe toward the end deletes one, and a swipe toward the start hands the row to
 * the activity's editor. While a row is swiped, a coloured label is drawn behind it.
 */
package de.brimevex.wipad;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

public class ConnectionListTouchCallback extends ItemTouchHelper.SimpleCallback
{
    private ConnectionsActivity mConnectionsActivity;
    private ConnectionListAdapter mConnectionListAdapter;

    public ConnectionListTouchCallback(ConnectionsActivity ca, ConnectionListAdapter cla)
    {
        // Drag directions come first, swipe directions second: up/down drags reorder, and
        // start/end swipes trigger delete or edit.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);

        mConnectionsActivity = ca;
        mConnectionListAdapter = cla;
    }

    // Called to move an item within the whole list.
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // Returning true tells ItemTouchHelper the move happened, so dragging continues from the
        // new slot; dragging row 3 over row 1 calls moveItem(3, 1).
        mConnectionListAdapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    // Called to delete (swipe to end) or edit (swipe to start) an existing item.
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        if (direction == ItemTouchHelper.END)
        {
            mConnectionListAdapter.removeItem(viewHolder.getAdapterPosition());
        }
        else if (direction == ItemTouchHelper.START)
        {
            // The swiped row stays displaced until the editor returns and the activity calls
            // editItem or editItemCanceled, which rebind it.
            mConnectionsActivity.editConnection(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        new RecyclerViewSwipeDecorator.Builder(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addSwipeRightBackgroundColor(mConnectionsActivity.getColor(R.color.colorAccent))
                .addSwipeRightActionIcon(R.drawable.ic_delete_white_24dp)
                .addSwipeRightLabel("Delete")
                .setSwipeRightLabelColor(Color.WHITE)
                .addSwipeLeftBackgroundColor(mConnectionsActivity.getColor(R.color.colorPrimary))
                .addSwipeLeftActionIcon(R.drawable.ic_edit_white_24dp)
                .addSwipeLeftLabel("Edit")
                .setSwipeLeftLabelColor(Color.WHITE)
                .create()
                .decorate();

        // The background is painted first, so the superclass then draws the shifted item view on
        // top of it.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }
}
