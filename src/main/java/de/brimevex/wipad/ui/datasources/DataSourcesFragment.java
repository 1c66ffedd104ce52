/*
 * Shows the data-source list and three buttons that check, uncheck or remove every entry. The
 * adapter comes from CoreActivity rather than being created here, so entries and their check flags
 * survive the view being rebuilt. onCreateView attaches the adapter to the RecyclerView together
 * with a linear layout manager and an ItemTouchHelper for swipe-to-delete. Each button only
 * forwards to the matching adapter method, which keeps CoreActivity's monitored items in step.
 */
package de.brimevex.wipad.ui.datasources;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.R;

public class DataSourcesFragment extends Fragment {

    private RecyclerView mDataSourceList;
    private RecyclerView.LayoutManager mDataSourceListLayoutManager;
    private DataSourceListAdapter mDataSourceListAdapter;
    private Button mbCheckAll, mbUncheckAll, mbRemoveAll;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_datasources, container, false);
        mDataSourceListLayoutManager = new LinearLayoutManager(getActivity());
        // The cast requires the host activity to be a CoreActivity, otherwise it throws
        // ClassCastException.
        mDataSourceListAdapter = ((CoreActivity)getActivity()).getDataSourceListAdapter();
        mDataSourceList = root.findViewById(R.id.gDataSourceList);
        // Tells RecyclerView that adapter changes do not alter its own size, so it need not
        // re-measure itself on each change.
        mDataSourceList.setHasFixedSize(true);
        mDataSourceList.setAdapter(mDataSourceListAdapter);
        mDataSourceList.setLayoutManager(mDataSourceListLayoutManager);

        // The callback keeps this fragment so it can read the accent color from its context while
        // drawing swipes.
        DataSourceListTouchCallback swipeHandler = new DataSourceListTouchCallback( this, mDataSourceListAdapter);
        ItemTouchHelper ith = new ItemTouchHelper(swipeHandler);
        ith.attachToRecyclerView(mDataSourceList);

        mbCheckAll = root.findViewById(R.id.gbCheckAll);
        mbCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDataSourceListAdapter.checkAllItems();
            }
        });

        mbUncheckAll = root.findViewById(R.id.gbUncheckAll);
        mbUncheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDataSourceListAdapter.uncheckAllItems();
            }
        });

        mbRemoveAll = root.findViewById(R.id.gbRemoveAll);
        mbRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDataSourceListAdapter.removeAllItems();
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives this view, so the list is taken off it.
        mDataSourceList.setAdapter(null);
        super.onDestroyView();
    }
}
