/*
 * Holds the saved scripts shown on the scripts screen and turns each one into a row with its name,
 * autorun state and size. Entries arrive through addItem in case-insensitive alphabetical order,
 * are read and changed by position through getItem and editItem, and are carried through a Bundle
 * by saveData and loadData. Three lists share one index, so every change touches all three at the
 * same position. Tapping a row's start button builds a start packet holding the script name and
 * hands it to the CoreActivity to send.
 */
package de.brimevex.wipad.ui.scripts;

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
import de.brimevex.wipad.WiPacket;

import java.util.ArrayList;

public class ScriptListAdapter extends RecyclerView.Adapter<ScriptListAdapter.ViewHolder> {

    /**
     * Supplies transaction ids, sends packets and gives the context for toasts.
     */
    private CoreActivity mCoreActivity;

    private final String KEY_SCRIPT_NAMES = "ScriptNames";
    /**
     * Names, autorun flags and sizes are parallel lists: index i in each describes the same
     * script.
     */
    private ArrayList<String> mNames;

    private final String KEY_SCRIPT_AUTORUNS = "ScriptAutoruns";
    private ArrayList<Integer> mAutoruns;

    private final String KEY_SCRIPT_SIZES = "ScriptSizes";
    private ArrayList<Integer> mSizes;

    public ScriptListAdapter(CoreActivity coreActivity) {
        super();
        mCoreActivity = coreActivity;
        mNames = new ArrayList<String>();
        mAutoruns = new ArrayList<Integer>();
        mSizes = new ArrayList<Integer>();
    }

    public void clear() {
        // The count is taken before clearing so the removal notice covers exactly the rows that
        // were shown.
        int count = mNames.size();
        mNames.clear();
        mAutoruns.clear();
        mSizes.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void addItem(String name, IntRef autorun, IntRef size) {
        // Insert items alphabetically
        int ix = 0;
        // Stops at the first name that is not greater when case is ignored, so a new name goes
        // before an equal one. With alpha and gamma, Beta passes alpha, stops at gamma and lands
        // at index 1.
        while ((ix < mNames.size()) && (name.compareToIgnoreCase(mNames.get(ix)) > 0)) {
            ++ix;
        }

        mNames.add(ix, name);
        mAutoruns.add(ix, autorun.Value);
        mSizes.add(ix, size.Value);

        notifyItemInserted(ix);
    }

    /**
     * Returns through its arguments: the name is appended to the given builder, so that builder
     * should arrive empty, and both IntRefs are overwritten.
     */
    public void getItem(int pos, StringBuilder name, IntRef autorun, IntRef size) {
        name.append(mNames.get(pos));
        autorun.Value = mAutoruns.get(pos);
        size.Value = mSizes.get(pos);
    }

    public void editItem(int pos, IntRef autorun) {
        mAutoruns.set(pos, autorun.Value);
        // Only the autorun flag changes, and the notice makes the list rebind just that row.
        notifyItemChanged(pos);
    }

    /**
     * Replaces all three lists with the stored ones and sends no change notice; the keys must
     * match those written by saveData.
     */
    public void loadData(Bundle savedInstanceState) {
        mNames = savedInstanceState.getStringArrayList(KEY_SCRIPT_NAMES);
        mAutoruns = savedInstanceState.getIntegerArrayList(KEY_SCRIPT_AUTORUNS);
        mSizes = savedInstanceState.getIntegerArrayList(KEY_SCRIPT_SIZES);
    }

    public void saveData(Bundle outState) {
        outState.putStringArrayList(KEY_SCRIPT_NAMES, mNames);
        outState.putIntegerArrayList(KEY_SCRIPT_AUTORUNS, mAutoruns);
        outState.putIntegerArrayList(KEY_SCRIPT_SIZES, mSizes);
    }

    // VIEW-HOLDER

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView scriptName;
        public TextView scriptDetails;

        public ViewHolder(View v) {
            super(v);
            scriptName = v.findViewById(R.id.gScriptName);
            scriptDetails = v.findViewById(R.id.gScriptDetails);

            ImageButton b = v.findViewById(R.id.gbStartScript);
            b.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Prepare script-start packet
            String name = mNames.get(getAdapterPosition());

            IntRef index = new IntRef();
            // The payload is sized as the name length plus one, and StringToStream fills it from
            // offset zero while index tracks the write position.
            WiPacket p = new WiPacket(mCoreActivity.getNextTransactionId(), RemoteProtocol.RPDID_LUA_SAVEDCHUNK_START, name.length() + 1);
            WiPacket.StringToStream(name, p.Data, index);

            // Send it
            mCoreActivity.sendPacket(p);

            // Toast message
            Toast toast = Toast.makeText(mCoreActivity.getApplicationContext(), "Starting " + name + " (once more)", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // OVERRIDES

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.script_item, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int autorun = mAutoruns.get(position);
        // Sizes are divided by 1000 as a double, so 2500 shows as 2.5 kB.
        double sizeInKB = (double)mSizes.get(position) / 1000;

        StringBuffer details = new StringBuffer();
        details.append("Autorun ");
        // Any nonzero flag reads as on.
        if (autorun != 0)
            details.append("on");
        else
            details.append("off");
        details.append("  |  Size ");
        details.append(sizeInKB);
        details.append(" kB");

        holder.scriptName.setText(mNames.get(position));
        holder.scriptDetails.setText(details);
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }
}
