/*
 * Non-cancelable dialog fragment with two buttons, open and instructions, that forwards each click
 * to the host activity through ActionsInterface and then dismisses itself. newInstance stores the
 * title resource id in the arguments. onCreateDialog reads it back, inflates the install layout
 * and builds an AlertDialog around it.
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

public class DialogInstall extends AppCompatDialogFragment {

    /**
     * The hosting activity must implement this, because each button casts getActivity() to it; any
     * other host fails with a ClassCastException on click.
     */
    public interface ActionsInterface {
        public abstract void doOpenClick();
        public abstract void doInstructionsClick();
    }

    public static DialogInstall newInstance(int title) {
        DialogInstall frag = new DialogInstall();
        Bundle args = new Bundle();
        args.putInt("title", title);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        try
        {
            // The key must match the one written in newInstance; arguments survive fragment
            // recreation, unlike plain fields.
            int title = getArguments().getInt("title");

            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.aui_install_view,
                    (ViewGroup) activity.findViewById(R.id.layout_root), false);

            dialogView.findViewById(R.id.buttonOpen)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick( View v )

                        {
                            ((ActionsInterface) getActivity()).doOpenClick();
                            // Allowing state loss lets a click that arrives after the activity
                            // saved its state dismiss without throwing.
                            DialogInstall.this.dismissAllowingStateLoss();
                        }
                    } );

            dialogView.findViewById(R.id.buttonWelcome)
                    .setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )

                        {
                            ((ActionsInterface) getActivity()).doInstructionsClick();
                            DialogInstall.this.dismissAllowingStateLoss();
                        }
                    } );

            dialog = new AlertDialog.Builder(getActivity() )
                    .setView( dialogView )
                    .setTitle(title)
                    .create();
            // With both flags off, back and outside taps do not close the dialog; only the two
            // buttons do.
            setCancelable( false );
            dialog.setCanceledOnTouchOutside( false );
        }
        catch ( Exception e )
        {
            // On any failure, such as a missing view or getActivity() returning null, null is
            // returned instead of a dialog.
            dialog = null;
        }
        return dialog;
    }
}
