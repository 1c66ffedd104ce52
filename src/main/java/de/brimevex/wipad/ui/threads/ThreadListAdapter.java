/*
 * Keeps the threads shown on the threads screen, one row each with name, ID and start time.
 * Entries are inserted in case-insensitive alphabetical order by addItem and removed by deleteItem
 * only when all four fields match. killThread builds a 12-byte delete packet from the stored ID
 * and time and sends it through the CoreActivity, leaving the row in place. Four parallel lists
 * share each index, and saveData and loadData carry them through a Bundle.
 */
package de.brimevex.wipad.ui.threads;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.IntRef;
import de.brimevex.wipad.R;
import de.brimevex.wipad.RemoteProtocol;
import de.brimevex.wipad.Util;
import de.brimevex.wipad.WiPacket;

import java.util.ArrayList;

public class ThreadListAdapter extends RecyclerView.Adapter<ThreadListAdapter.ViewHolder> {

    private CoreActivity mCoreActivity;

    private final String KEY_THREAD_NAMES = "ThreadNames";
    private ArrayList<String> mNames;

    private final String KEY_THREAD_IDS = "ThreadIDs";
    /**
     * mIDs, mTimeSeconds and mTimeMicroseconds are parallel to mNames, with each index describing
     * one thread.
     */
    private ArrayList<Integer> mIDs;

    private final String KEY_THREAD_TIME_SEC = "ThreadTimeSeconds";
    private ArrayList<Long> mTimeSeconds;

    private final String KEY_THREAD_TIME_US = "ThreadTimeMicroseconds";
    private ArrayList<Long> mTimeMicroseconds;

    public ThreadListAdapter(CoreActivity coreActivity) {
        super();
        mCoreActivity = coreActivity;
        mNames = new ArrayList<String>();
        mIDs = new ArrayList<Integer>();
        mTimeSeconds = new ArrayList<Long>();
        mTimeMicroseconds = new ArrayList<Long>();
    }

    public void clear() {
        // Counted before clearing so the removal notice covers every row that was shown.
        int count = mNames.size();
        mNames.clear();
        mIDs.clear();
        mTimeSeconds.clear();
        mTimeMicroseconds.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void addItem(String name, int id, long timeSeconds, long timeMicroseconds) {
        // Insert items alphabetically
        int ix = 0;
        // Ties go before an existing equal name. With main and worker, Net passes main, stops at
        // worker and is inserted at index 1.
        while ((ix < mNames.size()) && (name.compareToIgnoreCase(mNames.get(ix)) > 0)) {
            ++ix;
        }

        mNames.add(ix, name);
        mIDs.add(ix, id);
        mTimeSeconds.add(ix, timeSeconds);
        mTimeMicroseconds.add(ix, timeMicroseconds);

        notifyItemInserted(ix);
    }

    public void deleteItem(String name, int id, long timeSeconds, long timeMicroseconds) {
        // Remove item
        for (int i = 0; i < mNames.size(); ++i) {
            // The name is matched exactly, case included, and the other three fields by value
            // after unboxing. Only the first match is removed, and nothing happens if none
            // matches.
            if ((mNames.get(i).equals(name)) && (mIDs.get(i) == id) && (mTimeSeconds.get(i) == timeSeconds) && (mTimeMicroseconds.get(i) == timeMicroseconds)) {
                mNames.remove(i);
                mIDs.remove(i);
                mTimeSeconds.remove(i);
                mTimeMicroseconds.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void killThread(int pos) {
        // Prepare thread-kill packet
        IntRef index = new IntRef();
        // Twelve bytes: a 32-bit ID followed by two unsigned 32-bit time fields, written in that
        // order as index advances.
        WiPacket p = new WiPacket(mCoreActivity.getNextTransactionId(), RemoteProtocol.RPDID_LUA_THREAD_DELETE, 12);
        WiPacket.Int32ToStream(mIDs.get(pos), p.Data, index);
        WiPacket.Uint32ToStream(mTimeSeconds.get(pos), p.Data, index);
        WiPacket.Uint32ToStream(mTimeMicroseconds.get(pos), p.Data, index);

        // Send it
        mCoreActivity.sendPacket(p);
    }

    public void loadData(Bundle savedInstanceState) {
        mNames = savedInstanceState.getStringArrayList(KEY_THREAD_NAMES);
        mIDs = savedInstanceState.getIntegerArrayList(KEY_THREAD_IDS);

        // The Bundle keeps the times as long arrays, so they are copied element by element into
        // the boxed lists.
        long[] seconds = savedInstanceState.getLongArray(KEY_THREAD_TIME_SEC);
        for (long s : seconds)
            mTimeSeconds.add(s);

        long[] micro = savedInstanceState.getLongArray(KEY_THREAD_TIME_US);
        for (long m : micro)
            mTimeMicroseconds.add(m);
    }

    public void saveData(Bundle outState) {
        outState.putStringArrayList(KEY_THREAD_NAMES, mNames);
        outState.putIntegerArrayList(KEY_THREAD_IDS, mIDs);

        // The arrays are sized from mNames, so both time lists must be as long as the name list.
        long[] seconds = new long[mNames.size()];
        for (int i = 0; i < seconds.length; i++)
            seconds[i] = mTimeSeconds.get(i);
        outState.putLongArray(KEY_THREAD_TIME_SEC, seconds);

        long[] micro = new long[mNames.size()];
        for (int i = 0; i < micro.length; i++)
            micro[i] = mTimeMicroseconds.get(i);
        outState.putLongArray(KEY_THREAD_TIME_US, micro);
    }

    // VIEW-HOLDER

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView threadName;
        public TextView threadDetails;

        public ViewHolder(View v) {
            super(v);
            threadName = v.findViewById(R.id.gThreadName);
            threadDetails = v.findViewById(R.id.gThreadDetails);

            ImageButton b = v.findViewById(R.id.gbKillThread);
            b.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Kill thread and toast message
            killThread(getAdapterPosition());
            // The position is read again after the kill packet is sent, and the row is still there
            // because killThread does not remove it.
            Toast toast = Toast.makeText(mCoreActivity.getApplicationContext(), "Terminating " + mNames.get(getAdapterPosition()), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // OVERRIDES

    @Override
    public ThreadListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_item, parent, false);
        return new ThreadListAdapter.ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ThreadListAdapter.ViewHolder holder, int position) {
        int id = mIDs.get(position);

        // Merges seconds and microseconds into milliseconds. For 5 s and 2500 µs this gives 5000 +
        // 2 = 5002, and integer division drops the leftover 500 µs.
        long timeMillis = 1000 * mTimeSeconds.get(position) + mTimeMicroseconds.get(position) / 1000;
        StringBuffer simpleDate = new StringBuffer();
        // The text after "Started at" is whatever this call leaves in simpleDate.
        Util.convertToSimpleDate(timeMillis, simpleDate);

        StringBuffer details = new StringBuffer();
        details.append("ID ").append(id).append("  |  Started at ").append(simpleDate);

        holder.threadName.setText(mNames.get(position));
        holder.threadDetails.setText(details);
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }
}
