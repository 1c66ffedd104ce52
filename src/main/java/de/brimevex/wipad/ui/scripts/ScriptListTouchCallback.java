/*
 * Adds swipe-to-edit to the script list. A swipe toward the start of a row opens the fragment's
 * autorun dialog for that position, and while the row moves, a coloured background with an edit
 * icon and label is drawn behind it. Dragging to reorder is turned off.
 */
package de.brimevex.wipad.ui.scripts;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.R;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

public class ScriptListTouchCallback extends ItemTouchHelper.SimpleCallback {

    private ScriptsFragment mScriptsFragment;
    private ScriptListAdapter mScriptListAdapter;

    public ScriptListTouchCallback(ScriptsFragment scriptsFragment, ScriptListAdapter scriptListAdapter) {
        // No drag directions, and START as the only swipe direction, which is leftward in
        // left-to-right layouts.
        super(0, ItemTouchHelper.START);
        mScriptsFragment = scriptsFragment;
        mScriptListAdapter = scriptListAdapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses any move, though with no drag directions none is started.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (direction == ItemTouchHelper.START) {
            // Opens the autorun dialog. Its answers and its cancelling call editItem, which redraws
            // the row the swipe moved away.
            mScriptsFragment.editScript(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Paints the background, icon and label into the area the row uncovers; the super call
        // after it moves the row itself by dX.
        new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addSwipeLeftBackgroundColor(mScriptsFragment.getContext().getColor(R.color.colorPrimary))
                .addSwipeLeftActionIcon(R.drawable.ic_edit_white_24dp)
                .addSwipeLeftLabel("Edit")
                .setSwipeLeftLabelColor(Color.WHITE)
                .create()
                .decorate();
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
