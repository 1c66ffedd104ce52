package de.brimevex.wipad;

/**
 * Implemented by an activity that shows a MyDialog; each call carries the dialog's id.
 */
public interface IMyDialogCallback {
    void DoPositiveClick(int nDlgID);

    void DoNegativeClick(int nDlgID);

    void OnCancel(int nDlgID);
}
