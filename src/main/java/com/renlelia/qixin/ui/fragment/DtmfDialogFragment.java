package com.renlelia.qixin.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.renlelia.qixin.ui.widget.DtmfCallDialpad;

/**
 * A key pad in a dialog for sending DTMF during a call: each key goes to the host activity, which
 * must implement OnDtmfListener, with the call id given to newInstance.
 */
public class DtmfDialogFragment extends DialogFragment implements DtmfCallDialpad.OnDialKeyListener {
    private static final String TAG = DtmfDialogFragment.class.getSimpleName();
    private static final String ARG_CALL_ID = "call_id";

    public interface OnDtmfListener {
        void OnDtmf(int callId, int keyCode, int dialTone);
    }

    public static DtmfDialogFragment newInstance(int callId) {
        DtmfDialogFragment fragment = new DtmfDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CALL_ID, callId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DtmfCallDialpad dialpad = new DtmfCallDialpad(getActivity());
        dialpad.setOnDialKeyListener(this);
        return new AlertDialog.Builder(getActivity()).setView(dialpad).create();
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        if (getActivity() instanceof OnDtmfListener) {
            int callId = getArguments() == null ? -1 : getArguments().getInt(ARG_CALL_ID, -1);
            ((OnDtmfListener) getActivity()).OnDtmf(callId, keyCode, dialTone);
        }
    }
}
