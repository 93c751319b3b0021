package com.renlelia.qixin.ui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Dialog telling that something is done. Only declared by its callers, never shown.
 */
public class DoneDialog extends DialogFragment {
}
