/*
 * Lets the data-source list delete an entry by swiping it toward the end edge. The callback allows
 * no drag directions and only the END swipe, so onMove never reorders anything. A completed swipe
 * hands the row's position to DataSourceListAdapter.removeItem, which also reports the name to
 * CoreActivity. While a row moves, onChildDraw paints an accent background, a delete icon and a
 * label behind it.
 */
package de.brimevex.wipad.ui.datasources;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.R;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

public class DataSourceListTouchCallback extends ItemTouchHelper.SimpleCallback {
    private DataSourceListAdapter mDataSourceListAdapter;
    private DataSourcesFragment mDataSourceFragment;

    public DataSourceListTouchCallback(DataSourcesFragment fragment, DataSourceListAdapter dataSourceListAdapter){
        super(0, ItemTouchHelper.END);
        mDataSourceFragment = fragment;
        mDataSourceListAdapter = dataSourceListAdapter;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
    {
        if( swipeDir == ItemTouchHelper.END )
            mDataSourceListAdapter.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addSwipeRightBackgroundColor(mDataSourceFragment.getContext().getColor(R.color.colorAccent))
                .addSwipeRightActionIcon(R.drawable.ic_delete_white_24dp)
                .addSwipeRightLabel("Delete")
                .setSwipeRightLabelColor(Color.WHITE)
                .create()
                .decorate();

        // The decoration is drawn first, and the default call then offsets the row by dX over it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }
}
