package de.brimevex.wipad;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ConnectionListAdapter extends RecyclerView.Adapter<ConnectionListAdapter.ViewHolder>
{
    private ConnectionsActivity mConnectionsActivity;

    /**
     * The four lists run in parallel. Index i in each one describes the same connection, so every
     * change must touch all four at that index and keep their sizes equal. getItemCount reads only
     * mNames.
     */
    private ArrayList<MyDefs.ConnectionType> mConnTypes;
    private ArrayList<String> mNames;
    private ArrayList<String> mDetails1; // USB: n/a, IP: address, BT: device address
    private ArrayList<String> mDetails2; // USB: n/a, IP: n/a, BT: device name

    // Sub-classes should retain references to the most important sub-views 
    // for fast access ...
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener 
    {
        public TextView connectionName;
        public TextView connectionDescription;

        public ViewHolder(View itemView)
		{
			super(itemView);
            itemView.setOnClickListener(this);
            
            // Get references to the most important sub-views
            connectionName = itemView.findViewById(R.id.gConnectionName);
            connectionDescription = itemView.findViewById(R.id.gConnectionDescription);
		}

        @Override
        public void onClick(View v)
        {
            // Tell the ConnectionsActivity to start the communication.
            if (mConnectionsActivity != null)
                mConnectionsActivity.startConnection(getAdapterPosition());
        }
    }

    // Constructor
    public ConnectionListAdapter(ConnectionsActivity connectionsActivity)
	{
		mConnectionsActivity = connectionsActivity;

        mNames = new ArrayList<>();
        mConnTypes = new ArrayList<>();
        mDetails1 = new ArrayList<>();
        mDetails2 = new ArrayList<>();
	}

	// Inserts a new item at the end of the list.
	public void addNewItem(MyDefs.ConnectionType connectionType, String name, String details1, String details2)
	{
        mConnTypes.add(connectionType);
		mNames.add(name);
		mDetails1.add(details1);
		mDetails2.add(details2);
		
		// After the add, the new item is the last one, at index size - 1.
		notifyItemInserted(mNames.size() - 1);
    }
    
    // Removes an item from the list.
    public void removeItem(int position)
    {
        mConnTypes.remove(position);
        mNames.remove(position);
        mDetails1.remove(position);
        mDetails2.remove(position);

        notifyItemRemoved(position);
    }

    // Re-inserts an item in the list.
	public void moveItem(int fromPosition, int toPosition)
	{
        MyDefs.ConnectionType connectionType = mConnTypes.get(fromPosition);
		String name = mNames.get(fromPosition);
		String details1 = mDetails1.get(fromPosition);
		String details2 = mDetails2.get(fromPosition);

        // The item is re-added at toPosition in the already shortened list. Example: [A,B,C] moved
        // 0 to 2 becomes [B,C] and then [B,C,A].
        mConnTypes.remove(fromPosition);
		mNames.remove(fromPosition);
		mDetails1.remove(fromPosition);
		mDetails2.remove(fromPosition);

        mConnTypes.add(toPosition, connectionType);
		mNames.add(toPosition, name);
		mDetails1.add(toPosition, details1);
		mDetails2.add(toPosition, details2);

        notifyItemMoved(fromPosition, toPosition);
    }

    // Updates a given item.
	public void editItem(int position, MyDefs.ConnectionType connectionType, String name, String details1, String details2)
	{
        mConnTypes.set(position, connectionType);
		mNames.set(position, name);
		mDetails1.set(position, details1);
		mDetails2.set(position, details2);
		
		notifyItemChanged(position);
    }
    
    // When the user cancels editing an item...
    public void editItemCanceled(int position)
    {
        // Rebinding the row brings back a row the ItemTouchHelper left swiped out of view.
        notifyItemChanged(position);
    }

    // Returns all attributes of a connection item
    public MyDefs.ConnectionType getItemData(int position, StringBuilder name, StringBuilder details1, StringBuilder details2)
    {
        // The builders are appended to, not replaced, so callers pass empty builders to receive
        // only this item's values.
        name.append(mNames.get(position));
        details1.append(mDetails1.get(position));
        details2.append(mDetails2.get(position));

        return mConnTypes.get(position);
    }

    // Loads the connection list from the application's preferences.
    public void loadData(SharedPreferences storedData)
    {
        // No notify call is made here. ConnectionsActivity loads the data before it sets this
        // adapter on the RecyclerView.
        mNames.clear();
        mConnTypes.clear();
        mDetails1.clear();
        mDetails2.clear();

        // A missing count gives an empty list. Each item's keys are a prefix plus the index, e.g.
        // "ConnectionName_2".
        int numConns = storedData.getInt(KEY_NUM_CONNECTIONS, 0);
        for (int i = 0; i < numConns; ++i)
        {
            mNames.add(storedData.getString(KEY_CONNECTIONITEM_NAME + i, "Unknown"));

            int connTypeIdx = storedData.getInt(KEY_CONNECTIONITEM_TYPE + i, MyDefs.ConnectionType.UNKNOWN.ordinal());
            // The type is stored as the enum ordinal. Reordering or inserting constants in
            // MyDefs.ConnectionType changes which type a stored entry is read back as.
            mConnTypes.add(MyDefs.ConnectionType.values()[connTypeIdx]);

            mDetails1.add(storedData.getString(KEY_CONNECTIONITEM_DETAILS_1 + i, ""));
            mDetails2.add(storedData.getString(KEY_CONNECTIONITEM_DETAILS_2 + i, ""));
        }
    }

    private final String KEY_NUM_CONNECTIONS = "NumConnections";
    private final String KEY_CONNECTIONITEM_NAME = "ConnectionName_";
    private final String KEY_CONNECTIONITEM_TYPE = "ConnectionType_";
    private final String KEY_CONNECTIONITEM_DETAILS_1 = "ConnectionDetails1_";
    private final String KEY_CONNECTIONITEM_DETAILS_2 = "ConnectionDetails2_";

    // Stores the connection list in the application's preferences.
    public void saveData(SharedPreferences storedData)
    {
        SharedPreferences.Editor edit = storedData.edit();

        // The count from the previous save is read before it is overwritten, so keys for indices
        // that no longer exist can be removed. Example: 5 stored and 3 now gives indices 4 and 3
        // removed and 0 to 2 overwritten.
        int numConns = storedData.getInt(KEY_NUM_CONNECTIONS, 0);
        
        // Remove the entries of items that no longer exist
        for (int i = numConns - 1; i >= mNames.size(); --i)
        {
            edit.remove(KEY_CONNECTIONITEM_NAME + i);
            edit.remove(KEY_CONNECTIONITEM_TYPE + i);
            edit.remove(KEY_CONNECTIONITEM_DETAILS_1 + i);
            edit.remove(KEY_CONNECTIONITEM_DETAILS_2 + i);
        }

        edit.putInt(KEY_NUM_CONNECTIONS, mNames.size());

        for (int i = 0; i < mNames.size(); ++i)
        {
            edit.putString(KEY_CONNECTIONITEM_NAME + i, mNames.get(i));

            // Connection type: get the index value into the enum
            int connTypeIdx = mConnTypes.get(i).ordinal();

            edit.putInt(KEY_CONNECTIONITEM_TYPE + i, connTypeIdx);
            edit.putString(KEY_CONNECTIONITEM_DETAILS_1 + i, mDetails1.get(i));
            edit.putString(KEY_CONNECTIONITEM_DETAILS_2 + i, mDetails2.get(i));
        }

        // commit writes synchronously, which matters because this runs from onPause.
        edit.commit();
    }



	// Will be called by the RecyclerView when it demands a new ViewHolder
    // i.e. when the RecyclerView wants to set up a new list item.
    @Override
    public ConnectionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // 1. Inflate the item layout
        // 2. Assign the view to a new ViewHolder
        // 3. Return the ViewHolder
        View layoutForItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.connection_item, parent, false);

        return new ViewHolder(layoutForItem);
    }

    // Will be called by the RecyclerView when it demands an update
    // of a ViewHolder.
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // The position parameter determines which item from
        // the data set we want to show.

        String details1 = mDetails1.get(position);
        String details2 = mDetails2.get(position);

        // A type other than IP, BLUETOOTH or USB, e.g. UNKNOWN, shows an empty description.
        String desc = "";

        MyDefs.ConnectionType ct = mConnTypes.get(position);

        if (ct == MyDefs.ConnectionType.IP)
        {
            // IP uses details1 and Bluetooth uses details2, matching the field comments above.
            if (details1.isEmpty())
                desc = "! No IP address given !";
            else
                desc = "Remote IP address " + details1;
        }
        else if (ct == MyDefs.ConnectionType.BLUETOOTH)
        {
            if (details2.isEmpty())
                desc = "! No wireless device selected !";
            else
                desc = "Wireless device " + details2;
        }
        else if (ct == MyDefs.ConnectionType.USB)
        {
            desc = "USB device " + details1;
        }

        holder.connectionName.setText(mNames.get(position));
        holder.connectionDescription.setText(desc);
    }

    // Returns the length of the dataset, i.e. the number of list
    // items that are controlled by this adapter.
    @Override
    public int getItemCount()
    {
        return mNames.size();
    }
}
