package com.renlelia.qixin.ui.dialog;

/**
 * Told when the user confirms a one-button dialog.
 */
public interface DoneDialogClickListener {

    void onYesClick();
}
