/*
 * Supplies the base welcome activity with its ads helper, analytics, flavor config and settings
 * class through overridden hooks. initUI fills the fields listing the views to drop in the free or
 * full build and the promo apps to feature in each, sets when an interstitial runs, and calls
 * doNeverShowClick for some device countries. One extra menu item opens ValentinesGLEActivity, and
 * every other item goes to the base class.
 */
package com.norlano.lw.valentines.gle;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.norlano.lw.valentines.gle.ads.AdsManager;
import com.norlano.lw.valentines.gle.lite.R;
import com.norlano.ui.WelcomeBaseActivity;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.PromoAppsHelper;

import analytics.Analytics;
import tracking.ActivityAnalytics;

public class WelcomeActivity extends WelcomeBaseActivity {

    @Override
    protected AdsHelperInterface getAdsHelper() {
        // Each call builds a new AdsManager for the WELCOME screen, so its banner is picked at
        // random between two placements.
        return new AdsManager(this, AdsManager.AdScreen.WELCOME);
    }

    @Override
    protected Analytics getAnalytics() {
        return new ActivityAnalytics(this);
    }

    @Override
    protected FlavorConfigBase getFlavorConfig() {
        return new ValentinesFlavorConfig( this );
    }

    @Override
    public Class getSettingsClass() {
        return Settings.class;
    }

    @Override
    public String getWSPartialPath() {
        return ".ValentinesWS";
    }

    @Override
    public void initUI() {
        // The free build drops the custom-message action and card; the full build drops nothing,
        // hence the empty array.
        mIdViewsToRemoveOnFree = new int[] { R.id.actionCustomMessage, R.id.cardContainerCustomMessage };
        mIdViewsToRemoveOnFull = new int[] { };

        mFeaturedFreeApps = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.NATURE_TREE,
                PromoAppsHelper.AppName.LTTLE_WITCH,
                PromoAppsHelper.AppName.FIREWORKS };
        mFeaturedFullApps = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.NATURE_TREE_FULL,
                PromoAppsHelper.AppName.LTTLE_WITCH_FULL,
                PromoAppsHelper.AppName.FIREWORKS_FULL };

        setInterstitialTransitionPoint( InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON );

        // Any exception while reading the locale is swallowed, so initUI still completes.
        try {
            String country = getResources().getConfiguration().locale.getCountry();
            System.out.println("locale:" + country);
            // Matches by substring on the lowercased country code; for example "IN" becomes "in"
            // and matches, while an empty code matches neither.
            if (country != null && (country.toLowerCase().contains("in") || country.toLowerCase().contains("bd"))) {
                doNeverShowClick();
            }
        } catch ( Exception e )
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem i_MenuItem )
    {
        boolean handled;
        int id = i_MenuItem.getItemId();
        if ( id == R.id.menu_viewasapp ) {
            Intent intent = new Intent(this, ValentinesGLEActivity.class);
            startActivity(intent);
            handled = true;
        }
        else
            handled = super.onOptionsItemSelected( i_MenuItem );

        return handled;
    }
}
