/*
 * Shows the thread list screen. It inflates the layout, attaches the adapter kept by CoreActivity
 * to a vertical list and adds a ThreadListTouchCallback for swipes. The list data lives in the
 * adapter, not in this fragment, so it survives when the view is rebuilt.
 */
package de.brimevex.wipad.ui.threads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.R;

public class ThreadsFragment extends Fragment {

    private RecyclerView.LayoutManager mThreadListLayoutManager;
    private ThreadListAdapter mThreadListAdapter;
    private RecyclerView mThreadList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_threads, container, false);

        // Initialize list view
        mThreadListLayoutManager = new LinearLayoutManager(getActivity());
        // The same adapter object is reused each time the view is created.
        mThreadListAdapter = ((CoreActivity)getActivity()).getThreadListAdapter();

        mThreadList = root.findViewById(R.id.gThreadList);
        // Tells RecyclerView that adapter changes never alter the list's own size, so it can skip
        // a full layout pass on them.
        mThreadList.setHasFixedSize(true);
        mThreadList.setAdapter(mThreadListAdapter);
        mThreadList.setLayoutManager(mThreadListLayoutManager);

        ThreadListTouchCallback threadListTouchCallback = new ThreadListTouchCallback(this, mThreadListAdapter);
        // The helper routes swipes on this list to the callback.
        new ItemTouchHelper(threadListTouchCallback).attachToRecyclerView(mThreadList);

        return root;
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives this view, so the list is taken off it.
        mThreadList.setAdapter(null);
        super.onDestroyView();
    }
}
