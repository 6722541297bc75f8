/*
 * Non-cancelable fragment that wraps the loading layout in an AlertDialog with no title or
 * buttons, so it stays open until code dismisses it.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogLoading extends AppCompatDialogFragment {

    boolean mHandledAvoidLockProtection = false;
    boolean mDialogIsDismissed = false;

    public static DialogLoading newInstance(int title) {
        DialogLoading frag = new DialogLoading();
        Bundle args = new Bundle();

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        try
        {
            // getActivity() is null when the fragment is detached; the resulting exception is
            // caught below and a null dialog is returned.
            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // layout_root only supplies layout parameters; attachToRoot is false, so the view is
            // not added to the activity.
            View dialogView = inflater.inflate(R.layout.aui_loading_view,
                    (ViewGroup) activity.findViewById(R.id.layout_root), false);

            dialog = new AlertDialog.Builder(getActivity() )
                    .setView( dialogView )
                    .create();
            // With both flags off, back and outside taps leave the dialog open.
            setCancelable( false );
            dialog.setCanceledOnTouchOutside( false );
        }
        catch ( Exception e )
        {
            dialog = null;
        }
        return dialog;
    }
}
