package de.brimevex.wipad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConnectionTypeDialogFragment extends DialogFragment
{
    // Listener shall be implemented by any Activity
    // that wants to be notified when a choice was done.
    public interface ConnectionTypeDialogListener
	{
        /**
         * Called with the chosen type after the user taps an entry.
         */
        public void onConnectionTypeSelected(MyDefs.ConnectionType connType);
    }

    // The current implementation of the listener, used to call
    // any implementation in the Activity.
    ConnectionTypeDialogListener mListener;

    /**
     * The entry order must match the switch in onClick: index 0 is BLUETOOTH and 1 is IP.
     */
    private final CharSequence items[] = new CharSequence[] {
        "Wireless connection", 
        "IP connection"
    };

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
 
        // Make sure that the Activity we are created from implements the callback interface
        try
        {
            // The cast happens at attach time, so a host activity without the interface fails at
            // once rather than on the first choice.
            mListener = (ConnectionTypeDialogListener) context; 
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString()
                    + " must implement ConnectionTypeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class to create a new dialog...
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select the type of the new connection")
                .setItems(items, new DialogInterface.OnClickListener()
                {
                   public void onClick(DialogInterface dialog, int which)
                   {
                       // UNKNOWN stays set when which matches no case. onConnectionTypeSelected
                       // has no branch for it and does nothing.
                       MyDefs.ConnectionType ct = MyDefs.ConnectionType.UNKNOWN;

                       switch (which)
                       {
                           case 0: ct = MyDefs.ConnectionType.BLUETOOTH; break;
                           case 1: ct = MyDefs.ConnectionType.IP; break;
                           case 2: ct = MyDefs.ConnectionType.USB; break;
                       }

                       // Callback to the current Activity
                       mListener.onConnectionTypeSelected(ct);
                   }
                });

        return builder.create();
    }
}
