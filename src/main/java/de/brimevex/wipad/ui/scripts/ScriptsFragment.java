package de.brimevex.wipad.ui.scripts;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import de.brimevex.wipad.RemoteProtocol;
import de.brimevex.wipad.WiPacket;

/**
 * Shows the script list. The adapter belongs to CoreActivity, so its entries outlive this
 * fragment's views.
 */
public class ScriptsFragment extends Fragment {

    private RecyclerView.LayoutManager mScriptListLayoutManager;
    private ScriptListAdapter mScriptListAdapter;
    private RecyclerView mScriptList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scripts, container, false);

        // Initialize list view
        mScriptListLayoutManager = new LinearLayoutManager(getActivity());
        // The cast requires the host activity to be a CoreActivity.
        mScriptListAdapter = ((CoreActivity)getActivity()).getScriptListAdapter();

        mScriptList = v.findViewById(R.id.gScriptList);
        mScriptList.setHasFixedSize(true);
        mScriptList.setAdapter(mScriptListAdapter);
        mScriptList.setLayoutManager(mScriptListLayoutManager);

        ScriptListTouchCallback scriptListTouchCallback = new ScriptListTouchCallback(this, mScriptListAdapter);
        new ItemTouchHelper(scriptListTouchCallback).attachToRecyclerView(mScriptList);

        return v;
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives this view, so the list is taken off it.
        mScriptList.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Asks whether to toggle autorun for the script at pos. On yes it sends the change and updates
     * the row. On either answer, and when the dialog is cancelled, it redraws the row.
     */
    public void editScript(final int pos) {
        StringBuilder scriptBuilder = new StringBuilder();
        final IntRef autorun = new IntRef();
        IntRef size = new IntRef();
        mScriptListAdapter.getItem(pos, scriptBuilder, autorun, size);
        final String scriptName = scriptBuilder.toString();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // scriptBuilder was filled by getItem, so it holds just this script's name.
        alertDialogBuilder.setTitle("Change autorun?").setMessage("Change autorun of script " + scriptBuilder + "?");

        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Toggle autorun
                if (autorun.Value == 0)
                    autorun.Value = 1;
                else
                    autorun.Value = 0;

                // Prepare script-edit packet
                CoreActivity coreActivity = (CoreActivity)getActivity();

                IntRef index = new IntRef();
                // The payload holds the name twice plus one autorun byte. For "abc" that is
                // 2*(3+1)+1 = 9 bytes.
                WiPacket p = new WiPacket(coreActivity.getNextTransactionId(), RemoteProtocol.RPDID_LUA_SAVEDCHUNK_EDIT, 2*(scriptName.length() + 1) + 1);
                WiPacket.StringToStream(scriptName, p.Data, index);
                WiPacket.StringToStream(scriptName, p.Data, index);
                WiPacket.Int8ToStream((byte)autorun.Value, p.Data, index);

                // Send it
                coreActivity.sendPacket(p);

                // Update script list
                mScriptListAdapter.editItem(pos, autorun);
            }
        });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The cancel listener below puts the swiped row back in place.
                dialog.cancel();
            }
        });

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // The value is unchanged and is passed only to trigger a change notice. That puts
                // the swiped row back in place, also after back or a tap outside the dialog.
                mScriptListAdapter.editItem(pos, autorun);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
