/*
 * Robolectric tests for the welcome screen: the free-flavour layout, the buttons and menu item
 * that start the wallpaper chooser, the settings screen and the view-as-app activity, interstitial
 * ad requests counted from log lines, and the rate prompt. One ActivityController per test
 * instance lets a test pause and resume the same activity, as happens when a started screen is
 * left. DialogRate's static resume cycle is changed by one test and set back to 5 after every
 * test.
 */
package com.norlano.lw.valentines.gle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlano.lw.valentines.gle.lite.R;
import com.norlano.ui.DialogRate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The controller is only built here; start() drives it to resumed.
     */
    private final ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class);

    private WelcomeActivity start() {
        controller.setup();
        // Idling lets work posted during startup, such as the rate prompt, run first.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void click(WelcomeActivity welcome, int id) {
        welcome.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent started(WelcomeActivity welcome) {
        // Each call takes the next recorded intent, so repeated calls return later ones.
        return shadowOf(welcome).getNextStartedActivity();
    }

    @After
    public void restoreRateStatics() {
        // The cycle is static and would otherwise carry into the tests that follow in the same
        // JVM.
        DialogRate.setResumeCycle(5);
    }

    @Test
    public void freeFlavourDropsTheCustomMessageAndFeaturesTheFreeApps() {
        WelcomeActivity welcome = start();
        // The free layout has neither view at all.
        assertNull(welcome.findViewById(R.id.actionCustomMessage));
        assertNull(welcome.findViewById(R.id.cardContainerCustomMessage));

        ViewGroup featured = welcome.findViewById(R.id.featuredApps);
        assertEquals(3, featured.getChildCount());
        featured.getChildAt(0).performClick();
        assertEquals(Intent.ACTION_VIEW, started(welcome).getAction());
    }

    @Test
    public void setWallpaperOpensTheChooserAtValentinesWS() {
        WelcomeActivity welcome = start();
        click(welcome, R.id.actionSetWallpaper);
        Intent intent = started(welcome);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        ComponentName service = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        // The chooser must name this package's ValentinesWS service.
        assertEquals(new ComponentName(welcome.getPackageName(), "com.norlano.lw.valentines.gle.ValentinesWS"), service);
    }

    @Test
    public void settingsButtonAndViewAsAppMenuStartTheirScreens() {
        WelcomeActivity welcome = start();
        click(welcome, R.id.actionSettings);
        assertEquals(Settings.class.getName(), started(welcome).getComponent().getClassName());

        // PopupMenu supplies a real Menu for the activity to inflate into.
        Menu menu = new PopupMenu(welcome, null).getMenu();
        welcome.onCreateOptionsMenu(menu);
        assertTrue(welcome.onOptionsItemSelected(menu.findItem(R.id.menu_viewasapp)));
        assertEquals(ValentinesGLEActivity.class.getName(), started(welcome).getComponent().getClassName());
    }

    private static long interstitialRequests() {
        // Each interstitial request is counted as one AdsHelper log line that mentions
        // INTERSTITIAL_MAIN.
        return ShadowLog.getLogsForTag("AdsHelper").stream().filter(l -> l.msg.contains("INTERSTITIAL_MAIN")).count();
    }

    @Test
    public void interstitialIsAskedForOnSettingsTapAndOnReturnFromThePreview() {
        WelcomeActivity welcome = start();
        long asked = interstitialRequests();
        click(welcome, R.id.actionSettings);
        // Coming back from settings is a pause and resume, which must add exactly one request.
        controller.pause().resume();
        assertEquals(asked + 1, interstitialRequests());

        click(welcome, R.id.actionSetWallpaper);
        controller.pause().resume();
        assertEquals(asked + 2, interstitialRequests());
    }

    @Test
    public void neverShowKeepsTheRatePromptAway() {
        // A cycle of 1 and a zero wait time make the prompt appear on the first resume.
        DialogRate.setResumeCycle(1);
        ReflectionHelpers.setStaticField(DialogRate.class, "sWaitTime", 0L);
        WelcomeActivity welcome = start();
        DialogFragment rate = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("rate");
        assertNotNull(rate);

        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is the never-show choice; after idling, the fragment is gone.
        ShadowLooper.idleMainLooper();
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag("rate"));

        // With a cycle of 1, this resume would show the prompt again unless never-show was kept.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag("rate"));
    }
}
