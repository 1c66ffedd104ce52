/*
 * Wraps an AlertDialog in a DialogFragment whose texts, icon and id travel in the fragment
 * arguments, so the framework can rebuild the same dialog after recreation from those arguments
 * alone. newInstance fills the arguments. onCreateDialog reads them back and wires each present
 * button to the hosting activity's IMyDialogCallback, and onCancel reports dismissal by back or an
 * outside touch.
 */
package de.brimevex.wipad;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * An AlertDialog in a DialogFragment. An empty button text means no such button, and icon 0 means
 * no icon. The buttons and cancelling call the hosting activity's IMyDialogCallback with the
 * dialog's id.
 */
public class MyDialog extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_ICON = "icon";
    private static final String KEY_DIALOG_ID = "dialogId";

    /**
     * Keeping everything in the arguments instead of fields lets the fragment be recreated through
     * its empty constructor and still show the same title, texts and buttons.
     */
    public static MyDialog newInstance(String title, String message, String positive, String negative,
                                       int iconRes, int dialogId) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positive);
        args.putString(KEY_NEGATIVE, negative);
        args.putInt(KEY_ICON, iconRes);
        args.putInt(KEY_DIALOG_ID, dialogId);

        MyDialog dialog = new MyDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The host activity must implement IMyDialogCallback, or the cast fails. It is looked up at
     * each call instead of being stored, so after recreation the new activity instance receives
     * the call.
     */
    private IMyDialogCallback getCallback() {
        return (IMyDialogCallback) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Final so the button listeners below can capture it.
        final int dialogId = args.getInt(KEY_DIALOG_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(args.getString(KEY_MESSAGE));

        if (args.getInt(KEY_ICON) != 0)
            builder.setIcon(args.getInt(KEY_ICON));

        String positive = args.getString(KEY_POSITIVE);
        // With "" here and a non-empty negative text, the dialog shows a single negative button.
        if (!positive.isEmpty()) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getCallback().DoPositiveClick(dialogId);
                }
            });
        }

        String negative = args.getString(KEY_NEGATIVE);
        if (!negative.isEmpty()) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getCallback().DoNegativeClick(dialogId);
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The id is read from the arguments again because the local from onCreateDialog is not in
        // scope here.
        getCallback().OnCancel(getArguments().getInt(KEY_DIALOG_ID));
    }
}
