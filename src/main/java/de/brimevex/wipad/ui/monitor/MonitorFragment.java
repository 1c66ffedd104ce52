/*
 * Shows the monitor list by inflating the fragment layout and attaching its RecyclerView to the
 * MonitorListAdapter held by CoreActivity. Because the adapter lives in the activity, the list
 * contents survive when this view is destroyed and created again.
 */
package de.brimevex.wipad.ui.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.R;

public class MonitorFragment extends Fragment {

    private RecyclerView.LayoutManager mMonitorListLayoutManager;
    private MonitorListAdapter mMonitorListAdapter;
    private RecyclerView mMonitorList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Populate the view
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);

        // Use a linear layout manager
        mMonitorListLayoutManager = new LinearLayoutManager(getActivity());

        // Get a reference to the adapter
        mMonitorListAdapter = ((CoreActivity)getActivity()).getMonitorListAdapter();

        // Init
        mMonitorList = view.findViewById(R.id.gMonitorList);
        // The list's own size does not depend on how many rows the adapter holds, so adapter
        // changes do not force the RecyclerView to resize.
        mMonitorList.setHasFixedSize(true);
        mMonitorList.setAdapter(mMonitorListAdapter);
        mMonitorList.setLayoutManager(mMonitorListLayoutManager);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives this view, so the list is taken off it.
        mMonitorList.setAdapter(null);
        // Setting the adapter to null detaches this list's observer from the adapter, which keeps
        // running after this view is gone.
        super.onDestroyView();
    }

}
