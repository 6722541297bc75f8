package com.norlano.ui;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.PromoAppsHelper;
import com.norlano.ui.promo.StoreSettings;

import analytics.Analytics;

/**
 * Welcome screen of a wallpaper app: set the live wallpaper, open its settings, the featured apps
 * of the flavour and the rate prompt. Subclasses name the pieces and, in initUI(), the views each
 * flavour drops.
 */
public abstract class WelcomeBaseActivity extends AppCompatActivity
        implements AdsActionsInterface, DialogRate.ActionsInterface, DialogInstall.ActionsInterface {

    public enum InterstitialTransitionPoint { TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON }

    /** Boolean in the preference file: the rate prompt must not come again. */
    public static final String PREF_RATE_NEVER_SHOW = "pref_rate_never_show";

    protected int[] mIdViewsToRemoveOnFree = new int[]{};
    protected int[] mIdViewsToRemoveOnFull = new int[]{};
    protected PromoAppsHelper.AppName[] mFeaturedFreeApps = new PromoAppsHelper.AppName[]{};
    protected PromoAppsHelper.AppName[] mFeaturedFullApps = new PromoAppsHelper.AppName[]{};

    SharedPreferences mPrefs;
    FlavorConfigBase mFlavorConfig;
    Analytics mAnalytics;
    AdsHelperInterface mAdsHelper;
    InterstitialTransitionPoint mInterstitialTransitionPoint;
    boolean mPreviewLaunched = false;

    protected abstract AdsHelperInterface getAdsHelper();
    protected abstract Analytics getAnalytics();
    protected abstract FlavorConfigBase getFlavorConfig();
    public abstract Class getSettingsClass();
    public abstract String getWSPartialPath();
    public abstract void initUI();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.aui_welcome_view );
        mPrefs = getSharedPreferences( getPackageName(), MODE_PRIVATE );
        mFlavorConfig = getFlavorConfig();
        mAnalytics = getAnalytics();

        initUI();

        boolean free = mFlavorConfig.isFreeVersion();
        for ( int id : free ? mIdViewsToRemoveOnFree : mIdViewsToRemoveOnFull ) {
            View view = findViewById( id );
            ((ViewGroup) view.getParent()).removeView( view );
        }
        showFeaturedApps( free ? mFeaturedFreeApps : mFeaturedFullApps );

        // Only the free flavour carries ads.
        if ( free ) {
            mAdsHelper = getAdsHelper();
            mAdsHelper.initAds( this, (ViewGroup) findViewById( R.id.adBannerContainer ), null, null, null );
            mAdsHelper.requestAds();
        }
        mAnalytics.logScreen( "welcome", free ? "free" : "full" );
    }

    /** One row per featured app; a tap opens its store page. */
    void showFeaturedApps( PromoAppsHelper.AppName[] i_Apps ) {
        ViewGroup container = (ViewGroup) findViewById( R.id.featuredApps );
        for ( PromoAppsHelper.AppName app : i_Apps )
            container.addView( PromoAppsHelper.newAppButton( this, mFlavorConfig.getStore(), app, mAnalytics ) );
        if ( i_Apps.length == 0 )
            findViewById( R.id.featuredAppsTitle ).setVisibility( View.GONE );
    }

    public void setInterstitialTransitionPoint( InterstitialTransitionPoint i_TransitionPoint ) {
        mInterstitialTransitionPoint = i_TransitionPoint;
    }

    /** Asks for an interstitial at a transition of the chosen point; the ads helper decides if one is ready. */
    void interstitialAtTransition( InterstitialTransitionPoint i_TransitionPoint, String i_Moment ) {
        if ( mAdsHelper != null && mInterstitialTransitionPoint == i_TransitionPoint ) {
            mAdsHelper.prepareInterstital();
            if ( mAdsHelper.checkInterstitialState() ) {
                mAdsHelper.showInterstitial();
                mAnalytics.logEvent( "s_intrsal_od", i_Moment );
            }
        }
    }

    /** The live wallpaper service: the partial path is resolved against the Welcome subclass's package. */
    ComponentName getWallpaperComponent() {
        return new ComponentName( getPackageName(), getClass().getPackage().getName() + getWSPartialPath() );
    }

    public void actionSetWallpaper( View i_View ) {
        mAnalytics.logEvent( "action_set_wallpaper", "welcome" );
        Intent intent = new Intent( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER );
        intent.putExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, getWallpaperComponent() );
        mPreviewLaunched = true;
        startActivity( intent );
    }

    public void actionSettings( View i_View ) {
        mAnalytics.logEvent( "action_settings", "welcome" );
        startActivity( new Intent( this, getSettingsClass() ) );
        interstitialAtTransition( InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON, "settings_button" );
    }

    /** Opens the settings at the custom message. */
    public void actionCustomMessage( View i_View ) {
        mAnalytics.logEvent( "action_custom_message", "welcome" );
        Intent intent = new Intent( this, getSettingsClass() );
        intent.putExtra( SettingsBasePreferenceActivity.EXTRA_SETTING, "MESSAGE" );
        startActivity( intent );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( mPreviewLaunched ) {
            // Back from the preview started by set wallpaper.
            mPreviewLaunched = false;
            interstitialAtTransition( InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON, "back_from_preview" );
        }

        DialogRate.incResumeCounter();
        if ( DialogRate.mResumesCount % DialogRate.mResumesCycle == 0 && DialogRate.shouldShowDialogRate()
                && !mPrefs.getBoolean( PREF_RATE_NEVER_SHOW, false ) )
            DialogRate.newInstance( R.string.aui_rate_title ).show( getSupportFragmentManager(), "rate" );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu i_Menu ) {
        getMenuInflater().inflate( R.menu.aui_welcome_menu, i_Menu );
        return true;
    }

    @Override
    public void doRateClick() {
        mAnalytics.logEvent( "rate", "rate" );
        startActivity( StoreSettings.getStorePageIntent( mFlavorConfig.getStore(), getPackageName() ) );
    }

    @Override
    public void doMaybeClick() {
        mAnalytics.logEvent( "rate", "maybe_later" );
    }

    @Override
    public void doNeverShowClick() {
        mPrefs.edit().putBoolean( PREF_RATE_NEVER_SHOW, true ).apply();
    }

    /** The install dialog's open button: the wallpaper opens at its settings. */
    @Override
    public void doOpenClick() {
        startActivity( new Intent( this, getSettingsClass() ) );
    }

    /** The welcome screen holds the instructions; the dialog closes onto it. */
    @Override
    public void doInstructionsClick() {
        mAnalytics.logEvent( "install", "instructions" );
    }

    @Override
    public Display getCurrentDisplay() {
        return getWindowManager().getDefaultDisplay();
    }
}
