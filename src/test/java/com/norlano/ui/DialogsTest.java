/*
 * Checks that the app's rate and install dialogs pass each click to the activity that shows them,
 * and that the interstitial loading dialog records its own dismissal. Host logs every callback
 * name in calls, and the tests compare that log with the expected order. show() commits the
 * fragment, runs pending transactions and idles the main looper, so the dialog exists before
 * anything is clicked. click() idles the looper again, so dismissals and posted work finish before
 * the asserts run. setUp zeroes DialogRate's static wait before each test.
 */
package com.norlano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** A host activity as the app's screens are: it hands in both ActionsInterfaces. */
    public static class Host extends AppCompatActivity
            implements DialogRate.ActionsInterface, DialogInstall.ActionsInterface {
        /**
         * Callback names are appended in the order the dialogs call them, so a wrong button
         * mapping or a missing call changes the final list comparison.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void doRateClick() { calls.add("rate"); }
        @Override public void doMaybeClick() { calls.add("maybe"); }
        @Override public void doNeverShowClick() { calls.add("never"); }
        @Override public void doOpenClick() { calls.add("open"); }
        @Override public void doInstructionsClick() { calls.add("instructions"); }
    }

    /**
     * A fresh activity is built for each test, so calls starts empty every time.
     */
    private Host host;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit dialog transactions at once.
        host = Robolectric.buildActivity(Host.class).setup().get();
        // The field is static and outlives one test, so it is reset here. The rate test relies on
        // it being 0 when it asserts that the dialog should show.
        DialogRate.sWaitTime = 0;
    }

    /**
     * Returns null if the fragment has already dismissed itself, because getDialog is read only
     * after the transaction and the looper have run.
     */
    private Dialog show(DialogFragment fragment) {
        fragment.show(host.getSupportFragmentManager(), "dialog");
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return fragment.getDialog();
    }

    /**
     * Idling after performClick lets click handlers that post to the main looper, such as
     * dismissals, complete before the caller asserts.
     */
    private static void click(android.view.View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rateButtonsReachTheHostAndMaybeLaterStartsTheWait() {
        DialogRate rate = DialogRate.newInstance(R.string.app_name);
        AlertDialog dialog = (AlertDialog) show(rate);
        // With the wait at 0, the rate dialog is expected to be wanted as soon as it is shown.
        assertTrue(DialogRate.shouldShowDialogRate());

        click(dialog.findViewById(R.id.rate));
        dialog = (AlertDialog) show(DialogRate.newInstance(R.string.app_name));
        // The positive button is expected to reach doMaybeClick. Afterwards shouldShowDialogRate
        // turns false, because the "maybe later" wait has begun.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(DialogRate.shouldShowDialogRate());
        dialog = (AlertDialog) show(DialogRate.newInstance(R.string.app_name));
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));

        // Expects the rate view, the positive button and the negative button, in that order, to
        // map to rate, maybe and never.
        assertEquals(List.of("rate", "maybe", "never"), host.calls);
    }

    @Test
    public void installButtonsReachTheHostAndDismiss() {
        DialogInstall install = DialogInstall.newInstance(R.string.app_name);
        click(show(install).findViewById(R.id.buttonOpen));
        // A null dialog after the click shows that the fragment dismissed itself once it reported
        // to the host.
        assertNull(install.getDialog());

        install = DialogInstall.newInstance(R.string.app_name);
        click(show(install).findViewById(R.id.buttonWelcome));
        assertNull(install.getDialog());
        assertEquals(List.of("open", "instructions"), host.calls);
    }

    @Test
    public void interstitialLoadingRecordsItsDismissal() {
        DialogInterstitialLoading loading = DialogInterstitialLoading.newInstance(0);
        assertTrue(show(loading).isShowing());
        // The flag starts false while the dialog shows, and dismissAllowingStateLoss is expected
        // to set it.
        assertFalse(loading.mDialogIsDismissed);
        loading.dismissAllowingStateLoss();
        assertTrue(loading.mDialogIsDismissed);
    }
}
