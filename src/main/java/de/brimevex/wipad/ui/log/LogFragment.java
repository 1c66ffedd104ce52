package de.brimevex.wipad.ui.log;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.IntRef;
import de.brimevex.wipad.R;

/**
 * Shows the log list. The adapter belongs to CoreActivity, so entries and the saved scroll state
 * outlive this fragment's view.
 */
public class LogFragment extends Fragment {

    private RecyclerView.LayoutManager mLogListLayoutManager;
    private LogListAdapter mLogListAdapter;
    private RecyclerView mLogList;

    private RecyclerView.AdapterDataObserver mLogListAdapterObserver;
    private boolean mAutoScroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Populate the view
        View view = inflater.inflate(R.layout.fragment_log, container, false);

        // Use a linear layout manager
        mLogListLayoutManager = new LinearLayoutManager(getActivity());

        // Get a reference to the adapter
        mLogListAdapter = ((CoreActivity)getActivity()).getLogListAdapter();

        // Init
        mLogList = view.findViewById(R.id.gLogList);
        mLogList.setHasFixedSize(true);
        mLogList.setAdapter(mLogListAdapter);
        mLogList.setLayoutManager(mLogListLayoutManager);

        LogListTouchCallback touchCallback = new LogListTouchCallback(this, mLogListAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(mLogList);

        // Set auto scroll to true as we are currently at the bottom of the list by default
        mAutoScroll = true;

        // Adds the observer to enable auto scrolling when new items are added
        mLogListAdapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // The list follows new entries only while the user has not scrolled up since last
                // being at the bottom.
                if (mAutoScroll) {
                    mLogList.smoothScrollToPosition(positionStart + itemCount);
                }
            }
        };

        // Without this observer, appended entries would not scroll into view even when auto scroll
        // is on.
        mLogListAdapter.registerAdapterDataObserver(mLogListAdapterObserver);

        // Add a scroll listener to check the scroll state to enable auto scrolling when new items
        // are added (and we are currently at the bottom)
        mLogList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A negative dy means the content moved toward older entries, so the user is
                // reading back and must not be pulled down.
                if (dy < 0) {
                    // We are scrolling up, always disable auto scroll for this
                    mAutoScroll = false;
                }
                else {
                    int count = recyclerView.getLayoutManager().getItemCount();
                    if (count == 0)
                        return;

                    // Find the last item
                    View lastItem = recyclerView.getLayoutManager().findViewByPosition(count - 1);
                    // The last item has no view unless it is laid out near the viewport, so a null
                    // here leaves auto scroll unchanged.
                    if (lastItem == null)
                        return;

                    // Check if the last item is at least partially visible. If it is, enable auto
                    // scroll for the log list
                    if (recyclerView.getLayoutManager().isViewPartiallyVisible(lastItem, false, true))
                        mAutoScroll = true;
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives this view, so the list and the auto scroll observer are taken off
        // it.
        mLogListAdapter.unregisterAdapterDataObserver(mLogListAdapterObserver);
        mLogList.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Save the current scroll state of the log list
        int itemPos = ((LinearLayoutManager)mLogList.getLayoutManager()).findFirstVisibleItemPosition();
        // The state is stored in the adapter because the adapter outlives this view. onResume
        // reads it back.
        mLogListAdapter.setScrollState(mAutoScroll, itemPos);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore the scroll state of the log list
        IntRef itemPos = new IntRef();
        // getScrollState writes the saved position into the IntRef and returns the auto scroll
        // flag.
        mAutoScroll = mLogListAdapter.getScrollState(itemPos);
        mLogList.scrollToPosition(itemPos.Value);
    }

}
