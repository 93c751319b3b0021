package com.renlelia.qixin.ui.dialog;

/**
 * Told of the answer to a yes/no dialog; doWhat says which question it was.
 */
public interface ConfirmDialogClickListener {

    void onYesClick(int doWhat);

    void onNoClick(int doWhat);
}
