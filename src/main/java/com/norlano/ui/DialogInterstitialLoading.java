/*
 * Non-cancelable fragment that shows a loading layout on a mostly opaque white window and records
 * in mDialogIsDismissed whether it has been dismissed. The flag has package access.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogInterstitialLoading extends AppCompatDialogFragment {

    boolean mHandledAvoidLockProtection = false;
    /**
     * Set true both by dismissAllowingStateLoss and by onDismiss, so either dismissal path leaves
     * it true; nothing here resets it to false.
     */
    boolean mDialogIsDismissed = false;

    public static DialogInterstitialLoading newInstance(int title) {
        DialogInterstitialLoading frag = new DialogInterstitialLoading();
        Bundle args = new Bundle();

        return frag;
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        mDialogIsDismissed = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        try
        {
            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.aui_interstitial_loading_view,
                    (ViewGroup) activity.findViewById(R.id.layout_root), false);

            dialog = new AlertDialog.Builder(getActivity() )
                    .setView( dialogView )
                    .create();
            setCancelable( false );
            // Back and outside taps are both ignored, so the dialog closes only when code
            // dismisses it.
            dialog.setCanceledOnTouchOutside( false );

            Window window = dialog.getWindow();
            // An alpha of 230 out of 255 is about 90% opaque white, and it replaces the window's
            // default background.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(230, 255, 255, 255)));
        }
        catch ( Exception e ) {
            // Any failure while building, for example getActivity() returning null, yields a null
            // dialog.
            dialog = null;
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The framework calls this however the dialog closes, so a plain dismiss() also sets the
        // flag.
        mDialogIsDismissed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
