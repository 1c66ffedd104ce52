/*
 * Keeps the log entries in four parallel lists (text, error type ordinal, error source ordinal and
 * timestamp), which addItem, removeItem and clear always change together so that one index names
 * one entry. LogFragment takes this adapter from CoreActivity, so it outlives the fragment's view;
 * the fragment stores its auto scroll flag and first visible position here in onPause and reads
 * them back in onResume. saveData and loadData move the lists and that scroll state to and from a
 * Bundle under fixed keys. onBindViewHolder turns the stored ordinals back into enum values to
 * pick a marker color and build a details line.
 */
package de.brimevex.wipad.ui.log;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brimevex.wipad.CoreActivity;
import de.brimevex.wipad.IWiCommReceiver;
import de.brimevex.wipad.IntRef;
import de.brimevex.wipad.R;
import de.brimevex.wipad.Util;

import java.util.ArrayList;

public class LogListAdapter extends RecyclerView.Adapter<LogListAdapter.ViewHolder> {

    /**
     * saveData and loadData must use the same key for each value, or a restored log comes back
     * empty or mismatched.
     */
    private final String KEY_LOG_TEXTS = "LogTexts";
    private final String KEY_LOG_ERRORTYPE = "LogErrorTypes";
    private final String KEY_LOG_ERRORSOURCE = "LogErrorSources";
    private final String KEY_LOG_AUTOSCROLL = "LogAutoScroll";
    private final String KEY_LOG_ITEMPOSITION = "LogItemPosition";
    private final String KEY_LOG_TIMESTAMP = "LogTimestamp";

    private CoreActivity mCoreActivity;
    /**
     * Index i of each of these four lists belongs to the same entry; the enums are kept as
     * ordinals so they fit Bundle integer lists.
     */
    private ArrayList<String> mLogTexts;
    private ArrayList<Integer> mErrorTypes;
    private ArrayList<Integer> mErrorSources;
    private ArrayList<Long> mTimestamps;
    private boolean mAutoScroll;
    private int mItemPosition;

    public LogListAdapter(CoreActivity coreActivity) {

        mCoreActivity = coreActivity;
        mLogTexts = new ArrayList<String>();
        mErrorTypes = new ArrayList<Integer>();
        mErrorSources = new ArrayList<Integer>();
        mTimestamps = new ArrayList<Long>();

        // Default scroll state: follow new entries, with position 0. clear uses the same values,
        // and loadData falls back to them.
        mAutoScroll = true;
        mItemPosition = 0;

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView logText;
        public TextView logDetails;
        public FrameLayout logMarker;

        public ViewHolder(View v) {
            super(v);
            logText = v.findViewById(R.id.gLogText);
            logDetails = v.findViewById(R.id.gLogDetails);
            logMarker = v.findViewById(R.id.gLogMarker);
        }

    }

    public void clear() {

        // The count is read before the lists are emptied, because notifyItemRangeRemoved needs how
        // many rows went; with 5 entries, rows 0 to 4 are reported removed.
        int count = mLogTexts.size();

        mLogTexts.clear();
        mErrorTypes.clear();
        mErrorSources.clear();
        mTimestamps.clear();

        mAutoScroll = true;
        mItemPosition = 0;

        notifyItemRangeRemoved(0, count);

    }

    public void addItem(String log, IWiCommReceiver.ErrorType type, IWiCommReceiver.ErrorSource source) {

        mLogTexts.add(log);
        // Only the ordinal is stored and onBindViewHolder maps it back through values(), so
        // reordering either enum changes the meaning of entries that are already stored or saved.
        mErrorTypes.add(type.ordinal());
        mErrorSources.add(source.ordinal());
        mTimestamps.add(System.currentTimeMillis());

        // A new entry is always the last row; LogFragment's observer reacts to this insert by
        // smooth scrolling to the end when auto scroll is on.
        notifyItemInserted(mLogTexts.size() - 1);

    }

    public void removeItem(int pos) {

        mLogTexts.remove(pos);
        // pos is a primitive int, so on the Integer and Long lists this picks remove by index and
        // not remove by object; pos must be a valid index.
        mErrorTypes.remove(pos);
        mErrorSources.remove(pos);
        mTimestamps.remove(pos);

        notifyItemRemoved(pos);

    }

    public void setScrollState(boolean autoScroll, int itemPos) {
        mAutoScroll = autoScroll;
        mItemPosition = itemPos;
    }

    /**
     * The position goes out through the IntRef, and the auto scroll flag is the return value.
     */
    public boolean getScrollState(IntRef itemPos) {
        itemPos.Value = mItemPosition;
        return mAutoScroll;
    }

    public void loadData(Bundle bundle) {

        // Get data from the passed bundle and put it into the array lists
        mLogTexts = bundle.getStringArrayList(KEY_LOG_TEXTS);
        // The fields are reassigned to the lists the bundle returns, instead of being filled
        // element by element.
        mErrorTypes = bundle.getIntegerArrayList(KEY_LOG_ERRORTYPE);
        mErrorSources = bundle.getIntegerArrayList(KEY_LOG_ERRORSOURCE);

        // Timestamps are held in the bundle as a long array, so they are unboxed back into the
        // existing list one by one; for example, an array of two values becomes a list of two
        // Longs.
        mTimestamps.clear();
        long[] timestamps = bundle.getLongArray(KEY_LOG_TIMESTAMP);
        for (int i = 0; i < timestamps.length; i++) {
            mTimestamps.add(timestamps[i]);
        }

        // Get the autoscroll and the item position
        mAutoScroll = bundle.getBoolean(KEY_LOG_AUTOSCROLL, true);
        mItemPosition = bundle.getInt(KEY_LOG_ITEMPOSITION, 0);

    }

    public void saveData(Bundle bundle) {

        // Put the array lists into the bundle
        bundle.putStringArrayList(KEY_LOG_TEXTS, mLogTexts);
        bundle.putIntegerArrayList(KEY_LOG_ERRORTYPE, mErrorTypes);
        bundle.putIntegerArrayList(KEY_LOG_ERRORSOURCE, mErrorSources);

        // The boxed Longs are copied into a primitive array because the Bundle stores them with
        // putLongArray.
        long[] timestamps = new long[mTimestamps.size()];
        for (int i = 0; i < mTimestamps.size(); i++) {
            timestamps[i] = mTimestamps.get(i);
        }
        bundle.putLongArray(KEY_LOG_TIMESTAMP, timestamps);

        // Put the autoscroll and the item position in the bundle
        bundle.putBoolean(KEY_LOG_AUTOSCROLL, mAutoScroll);
        bundle.putInt(KEY_LOG_ITEMPOSITION, mItemPosition);

    }

    @Override
    public LogListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Get the view for the view holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_item, parent, false);

        // Create a new view holder
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Set the background color based on the error type
        int errorType = mErrorTypes.get(position);
        // Error and Warning each get their own fixed marker color, and any other type gets a third
        // one.
        IWiCommReceiver.ErrorType eType = IWiCommReceiver.ErrorType.values()[errorType];
        if (eType == IWiCommReceiver.ErrorType.Error)
            holder.logMarker.setBackgroundColor(0xFFEF2929);
        else if (eType == IWiCommReceiver.ErrorType.Warning)
            holder.logMarker.setBackgroundColor(0xFFFCAF3E);
        else
            holder.logMarker.setBackgroundColor(0xFF888A85);

        holder.logText.setText(mLogTexts.get(position));

        // The details line has the form "<source>  |  Received at <date>", for example "Script  |
        // Received at " followed by the date.
        StringBuffer details = new StringBuffer();

        int source = mErrorSources.get(position);
        IWiCommReceiver.ErrorSource eSource = IWiCommReceiver.ErrorSource.values()[source];
        // Application shows as "App", LuaScript as "Script", and any other source as "Hardware".
        if (eSource == IWiCommReceiver.ErrorSource.Application)
            details.append("App");
        else if (eSource == IWiCommReceiver.ErrorSource.LuaScript)
            details.append("Script");
        else
            details.append("Hardware");

        details.append("  |  ");
        details.append("Received at ");
        // The buffer is passed to Util.convertToSimpleDate together with the entry's stored
        // millisecond time.
        Util.convertToSimpleDate(mTimestamps.get(position), details);

        holder.logDetails.setText(details.toString());

    }

    @Override
    public int getItemCount() {
        // The text list sets the count, and the other three lists always have the same length.
        return mLogTexts.size();
    }

}
