/*
 * Shows the latest value of each watched data source, kept in three parallel lists: name, value
 * text and a staleness count. addItem and removeItem work by name and keep the lists aligned
 * without duplicates. updateItem stores a new value and resets the count to 0, and each tick
 * raises it by one up to 2. A count of 2 draws the value in the light primary color instead of the
 * dark one. clear keeps the sources but marks every value "-" and stale.
 */
package de.brimevex.wipad.ui.monitor;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.DataSource;
import de.brimevex.wipad.R;
import de.brimevex.wipad.RemoteProtocol;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MonitorListAdapter extends RecyclerView.Adapter<MonitorListAdapter.ViewHolder> {

    private final String KEY_MONITOR_DATASOURCES = "MonitorDataSources";
    private final String KEY_MONITOR_VALUES = "MonitorValues";
    private final String KEY_MONITOR_OUTDATED = "MonitorOutdated";

    private CoreActivity mCoreActivity;
    private ArrayList<String> mValues;
    private ArrayList<String> mDataSources;
    /**
     * Staleness per row: 0 just updated, 1 after one tick, 2 stale and capped there. New rows and
     * cleared rows also start at 2.
     */
    private ArrayList<Integer> mOutdated;
    private DecimalFormat mDecimalFormat;
    int mDarkPrimaryColor;
    int mLightPrimaryColor;

    public MonitorListAdapter(CoreActivity coreActivity) {

        mCoreActivity = coreActivity;
        mValues = new ArrayList<String>();
        mDataSources = new ArrayList<String>();
        mOutdated = new ArrayList<Integer>();

        // The format always shows three fraction digits and rounds toward positive infinity:
        // 1.23441 gives "1.235", -1.2345 gives "-1.234", and 2.5 gives "2.500".
        mDecimalFormat = new DecimalFormat("#.###");
        mDecimalFormat.setRoundingMode(RoundingMode.CEILING);
        mDecimalFormat.setMinimumFractionDigits(3);

        // One TypedValue is reused for both theme lookups, and its data is read as the color right
        // after each one.
        TypedValue value = new TypedValue();
        coreActivity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
        mDarkPrimaryColor = value.data;

        coreActivity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        mLightPrimaryColor = value.data;

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView value;
        public TextView details;

        public ViewHolder(View v) {

            super(v);
            value = v.findViewById(R.id.gMonitorValue);
            details = v.findViewById(R.id.gMonitorDetails);

        }

    }

    public void clear() {

        // Rows are kept and only their values are reset, so a single full refresh covers every
        // row.
        for (int i = 0; i < mValues.size(); i++) {

            mValues.set(i, "-");
            mOutdated.set(i, 2);

        }

        notifyDataSetChanged();

    }

    public void addItem(String dataSource) {

        // Duplicates are ignored, so each name has only one index, which indexOf in removeItem and
        // updateItem depends on.
        if (mDataSources.contains(dataSource))
            return;

        mDataSources.add(dataSource);
        mValues.add("-");
        mOutdated.add(2);

        notifyItemInserted(mDataSources.size() - 1);

    }

    public void removeItem(String dataSource) {

        // An unknown name is a no-op.
        int index = mDataSources.indexOf(dataSource);

        if (index < 0)
            return;

        mDataSources.remove(index);
        mValues.remove(index);
        mOutdated.remove(index);
        notifyItemRemoved(index);

    }

    public void updateItem(DataSource dataSource) {

        // Updates for sources that are not in the list are dropped.
        int index = mDataSources.indexOf(dataSource.Name);

        if (index < 0)
            return;

        // Type 6 holds a double value, which is shown with a fixed number of fraction digits
        if (dataSource.Type == RemoteProtocol.RPPT_DOUBLE)
            mValues.set(index, mDecimalFormat.format(dataSource.DoubleValue));
        else
            mValues.set(index, dataSource.Value);

        mOutdated.set(index, 0);

        notifyItemChanged(index);

    }

    public String[] getAllItems() {

        String[] dataSources = new String[mDataSources.size()];
        for (int i = 0; i < mDataSources.size(); i++)
            dataSources[i] = mDataSources.get(i);

        return dataSources;

    }

    /**
     * Trace for one row: 0 becomes 1 with no redraw, since 0 and 1 share the dark color; 1 becomes
     * 2 and the row redraws in the light color; 2 stays 2. The redraw test uses the value from
     * before the increment.
     */
    public void tick() {

        for (int i = 0; i < mOutdated.size(); i++) {

            int outdated = mOutdated.get(i);

            if (outdated < 2)
                mOutdated.set(i, outdated + 1);

            if (outdated == 1)
                notifyItemChanged(i);

        }

    }

    public void loadData(Bundle bundle) {

        // Get data from the passed bundle and put it into the array lists
        mDataSources = bundle.getStringArrayList(KEY_MONITOR_DATASOURCES);
        mValues = bundle.getStringArrayList(KEY_MONITOR_VALUES);
        mOutdated = bundle.getIntegerArrayList(KEY_MONITOR_OUTDATED);

    }

    public void saveData(Bundle bundle) {

        // Put the array lists into the bundle
        bundle.putStringArrayList(KEY_MONITOR_DATASOURCES, mDataSources);
        bundle.putStringArrayList(KEY_MONITOR_VALUES, mValues);
        bundle.putIntegerArrayList(KEY_MONITOR_OUTDATED, mOutdated);

    }

    @Override
    public MonitorListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Get the view for the view holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.monitor_item, parent, false);

        // Create a new view holder
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.value.setText(mValues.get(position));

        // Only a count of 2 gets the light color, so a value stays dark for up to two ticks after
        // its update.
        if (mOutdated.get(position) == 2)
            holder.value.setTextColor(mLightPrimaryColor);
        else
            holder.value.setTextColor(mDarkPrimaryColor);

        holder.details.setText(mDataSources.get(position));

    }

    @Override
    public int getItemCount() {
        return mDataSources.size();
    }

}
