/*
 * Rating prompt fragment with a rate row and two buttons, maybe later and never show again, each
 * forwarded to the host activity through ActionsInterface. Static state, shared by every instance
 * for the life of the process, holds a resume counter, a cycle length and a wait deadline.
 * shouldShowDialogRate answers only from the deadline, which maybe later pushes forward.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class DialogRate extends DialogFragment {

    public interface ActionsInterface {
        public abstract void doRateClick();
        public abstract void doMaybeClick();
        public abstract void doNeverShowClick();
    }

    /**
     * Set by the two-argument newInstance and not kept in the arguments, so a recreated fragment
     * sees null and falls back to the host activity.
     */
    Activity mActivity;

    static int mResumesCount = 0;
    static int mResumesCycle = 5;

    /**
     * Epoch milliseconds up to which waitTimeEnd returns false; the initial 0 means the wait has
     * already passed.
     */
    static long sWaitTime = 0;

    public static void incResumeCounter() {
        mResumesCount++;
    }
    public static boolean shouldShowDialogRate( ) {
        return waitTimeEnd();
    }

    /**
     * Sets the resume cycle length.
     * @param i_ResumesCycle number of resumes
     */
    public static void setResumeCycle( int i_ResumesCycle ) {
        mResumesCycle = i_ResumesCycle;
    }

    public static void startWaitTime( ) {
        // 172800000 ms is 48 hours; for example, a call at time t sets the deadline to t +
        // 172800000, and waitTimeEnd stays false until then.
        sWaitTime = System.currentTimeMillis() + 172800000;
    }

    public static boolean waitTimeEnd() {
        System.out.println( "waitTimeEnd " + System.currentTimeMillis() + " " + sWaitTime );
        // The comparison is strictly greater, so the exact deadline millisecond still counts as
        // waiting.
        return System.currentTimeMillis() > sWaitTime;
    }

    public static DialogRate newInstance(int title) {
        return newInstance( title, null);
    }

    public static DialogRate newInstance(int title, Activity i_Activity) {
        DialogRate frag = new DialogRate();
        frag.mActivity = i_Activity;

        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int title = getArguments().getInt("title");

        FragmentActivity activity = getActivity();
        if ( mActivity == null )
            mActivity = activity;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.aui_rate_dialog,
                (ViewGroup) mActivity.findViewById(R.id.layout_root), false);

        // The rate row is part of the custom view, not a dialog button, so its click must dismiss
        // the dialog itself.
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.rate);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v )

            {
                ((ActionsInterface)getActivity()).doRateClick();
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new AlertDialog.Builder(getActivity() )
                .setView(dialogView )
                .setTitle(title)
                .setPositiveButton(
                        R.string.maybe_later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which )

                            {
                                // Dialog buttons dismiss the dialog on their own, so no dismiss
                                // call is needed here; the wait is set before the host callback
                                // runs.
                                startWaitTime();
                                ((ActionsInterface)getActivity()).doMaybeClick();
                            }
                        } )
                .setNegativeButton(
                        R.string.never_show_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which )

                            {
                                ((ActionsInterface)getActivity()).doNeverShowClick();
                            }
                        } )
                .create();
        // Only the row and the two buttons close the dialog; back and outside taps are ignored.
        setCancelable( false );
        dialog.setCanceledOnTouchOutside( false );
        return dialog;
    }
}
