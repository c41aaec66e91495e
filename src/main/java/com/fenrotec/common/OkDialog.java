package com.fenrotec.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog with the "message" argument and an OK button that closes it.
 */
public class OkDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(com.fenrotec.R.string.app_name)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(com.fenrotec.R.string.ok, null)
                .create();
    }
}
