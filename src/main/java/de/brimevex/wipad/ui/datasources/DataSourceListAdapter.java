/*
 * Backs the data-source list with two parallel lists kept index for index: the DataSource entries,
 * ordered by name ignoring case, and a 0/1 check flag for each entry. Row toggles, check-all,
 * uncheck-all and both removal methods report each affected name and its new state to CoreActivity
 * through addOrRemoveMonitorItems. updateItem keeps the sort order by inserting at the matching
 * position. saveData and loadData carry both lists through a Bundle.
 */
package de.brimevex.wipad.ui.datasources;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.DataSource;
import de.brimevex.wipad.R;

import java.util.ArrayList;

public class DataSourceListAdapter extends RecyclerView.Adapter<DataSourceListAdapter.ViewHolder> {

    /**
     * Bundle keys for the four parallel lists that saveData writes and loadData reads back.
     */
    private final String KEY_DATASOURCE_NAMES = "DataSourceNames";
    private final String KEY_DATASOURCE_VALUES = "DataSourceValues";
    private final String KEY_DATASOURCE_TIMESTAMPS = "DataSourceTimestamps";
    private final String KEY_DATASOURCE_CHECKS = "DataSourceChecks";

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView dataSourceNameValue;
        public TextView dataSourceDetails;
        public ImageButton checkButton;

        public ViewHolder(View v){
            super(v);

            dataSourceNameValue = v.findViewById(R.id.gDataSourceNameValue);
            dataSourceDetails = v.findViewById(R.id.gDataSourceDetails);
            checkButton = v.findViewById(R.id.gbCheckbox);
            checkButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v){
            // Flips the flag at the row's current position, redraws that row, and passes the new
            // state to CoreActivity.
            int itemIndex = getAdapterPosition();
            boolean check;

            if( mChecks.get(itemIndex) == 0 ) {
                // Checks the item
                check = true;
                mChecks.set(itemIndex, 1);
            }
            else {
                // Unchecks the item
                check = false;
                mChecks.set(itemIndex, 0);
            }
            notifyItemChanged(itemIndex);
            mCoreActivity.addOrRemoveMonitorItems(mDataSources.get(itemIndex).Name, check);
        }
    }

    private ArrayList<DataSource> mDataSources;
    private ArrayList<Integer> mChecks;
    private CoreActivity mCoreActivity;

    public DataSourceListAdapter(CoreActivity coreActivity){
        mCoreActivity = coreActivity;
        mDataSources = new ArrayList<>();
        mChecks = new ArrayList<>();
    }

    /**
     * Walks from the end so that removing an entry does not shift the ones not yet visited.
     * Unchecked entries are dropped, and checked ones stay with their value reset to "-".
     * CoreActivity is not called here.
     */
    public void clear(){
        for( int i = mDataSources.size()-1; i >= 0; i-- ) {
            if( mChecks.get(i) == 0 ) {
                mDataSources.remove(i);
                mChecks.remove(i);
            }
            else{
                mDataSources.get(i).Value="-";
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Inserts or replaces the entry with placeholder values and marks it checked at the position
     * updateItem returns. No row refresh or CoreActivity call is made for the flag.
     */
    public void addCheckedItem( String name ){
        int index = updateItem( new DataSource( name, "-", "-", 0, Double.NaN ) );
        mChecks.set( index, 1 );
    }

    public int updateItem(DataSource ds){
        int i;
        int c=-1;

        // Linear scan to the first entry whose name is not below ds.Name. Example: with alpha and
        // gamma, inserting Beta gives c > 0 at alpha and c < 0 at gamma, so i = 1 and it goes
        // between them. An empty list leaves c = -1 and i = 0, and a name past all others leaves i
        // at the size, which appends.
        for( i = 0; i < mDataSources.size(); i++ ){
            c = ds.Name.compareToIgnoreCase( mDataSources.get(i).Name );

            if( c <= 0 )
                break;
        }

        // Equal names, ignoring case, replace the entry while its check flag stays as it was.
        // Otherwise a new unchecked flag is inserted at the same index to keep both lists aligned.
        if( c == 0 ) {
            mDataSources.set(i, ds );
            notifyItemChanged(i);
        }
        else {
            mDataSources.add(i, ds);
            mChecks.add( i, 0 );
            notifyItemInserted(i);
        }

        return i;
    }

    /**
     * CoreActivity is told first, while the entry's name can still be looked up.
     */
    public void removeItem(int i){
        mCoreActivity.addOrRemoveMonitorItems(mDataSources.get(i).Name, false );
        mDataSources.remove(i);
        mChecks.remove(i);
        notifyItemRemoved(i);
    }

    public void removeAllItems(){
        for( int i = 0; i < mDataSources.size(); i++ )
            mCoreActivity.addOrRemoveMonitorItems(mDataSources.get(i).Name, false );

        mDataSources.clear();
        mChecks.clear();
        notifyDataSetChanged();
    }

    public void checkAllItems(){
        for( int iitem = 0; iitem < mDataSources.size(); iitem++ ) {
            if( mChecks.get( iitem ) == 0 ) {
                mChecks.set(iitem, 1);
                notifyItemChanged( iitem );
                mCoreActivity.addOrRemoveMonitorItems(mDataSources.get(iitem).Name, true );
            }
        }
    }

    public void uncheckAllItems(){
        for( int iitem = 0; iitem < mDataSources.size(); iitem++ ) {
            if( mChecks.get( iitem ) != 0 ) {
                mChecks.set(iitem, 0);
                notifyItemChanged( iitem );
                mCoreActivity.addOrRemoveMonitorItems(mDataSources.get(iitem).Name, false );
            }
        }
    }

    /**
     * Rebuilds entries from lists that must have equal lengths, as saveData writes them. The check
     * list is taken over from the bundle as is, and no notify is sent.
     */
    public void loadData( Bundle bundle ){
        mDataSources.clear();
        ArrayList<String> names = bundle.getStringArrayList(KEY_DATASOURCE_NAMES);
        ArrayList<String> values = bundle.getStringArrayList(KEY_DATASOURCE_VALUES);
        ArrayList<String> timestamps = bundle.getStringArrayList(KEY_DATASOURCE_TIMESTAMPS);

        for( int i = 0; i < names.size(); i++ ){
            DataSource d = new DataSource(names.get(i), values.get(i), timestamps.get(i), 0, Double.NaN);
            mDataSources.add(d);
        }

        mChecks = bundle.getIntegerArrayList(KEY_DATASOURCE_CHECKS);
    }

    public void saveData( Bundle bundle ){
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> timestamps = new ArrayList<>();

        for( int i = 0; i < mDataSources.size(); i++ ){
            names.add(mDataSources.get(i).Name);
            values.add(mDataSources.get(i).Value);
            timestamps.add(mDataSources.get(i).Timestamp);
        }

        bundle.putStringArrayList(KEY_DATASOURCE_NAMES, names);
        bundle.putStringArrayList(KEY_DATASOURCE_VALUES, values);
        bundle.putStringArrayList(KEY_DATASOURCE_TIMESTAMPS, timestamps);
        bundle.putIntegerArrayList(KEY_DATASOURCE_CHECKS, mChecks);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.datasource_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        DataSource ds = mDataSources.get(position);
        int check = mChecks.get(position);

        holder.dataSourceNameValue.setText( ds.Name + ": " + ds.Value );
        holder.dataSourceDetails.setText("Timestamp " + ds.Timestamp );
        if( check == 0)
            holder.checkButton.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
        else
            holder.checkButton.setImageResource(R.drawable.ic_check_box_black_24dp);
    }

    @Override
    public int getItemCount(){
        return mDataSources.size();
    }
}
