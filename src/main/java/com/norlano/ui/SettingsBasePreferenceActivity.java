package com.norlano.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.PromoAppsHelper;

import java.util.ArrayList;

import analytics.Analytics;

/**
 * Settings screens of a wallpaper app, one activity for all of them: the intent's action names the
 * screen. The preferences read and write the file the wallpaper reads (named after the package).
 * Subclasses name, in initUI(), the screens, the keys whose summaries show their values and the
 * featured apps, and answer clicks in onPreferenceTreeClick(String).
 */
public abstract class SettingsBasePreferenceActivity extends PreferenceActivity implements AdsActionsInterface {

    /** String extra of the intent: the name of one of the screen's SettingIntentExtras. */
    public static final String EXTRA_SETTING = "setting";

    /** A screen: the enum value whose name is the intent action that opens it, and its preference XML. */
    public static class SettingAction {
        public final Enum<?> mPreferenceScreen;
        public final int mXmlRes;
        public final SettingIntentExtra[] mIntentExtras;

        public SettingAction( Enum<?> i_PreferenceScreen, int i_XmlRes, SettingIntentExtra[] i_IntentExtras ) {
            mPreferenceScreen = i_PreferenceScreen;
            mXmlRes = i_XmlRes;
            mIntentExtras = i_IntentExtras;
        }
    }

    /**
     * A place on a screen that EXTRA_SETTING can name: the screen scrolls to the category at
     * i_CategoryIndex and opens its preference at i_PreferenceIndex (-1: opens none).
     */
    public static class SettingIntentExtra {
        public final Enum<?> mIntentExtra;
        public final int mCategoryIndex;
        public final int mPreferenceIndex;

        public SettingIntentExtra( Enum<?> i_IntentExtra, int i_CategoryIndex, int i_PreferenceIndex ) {
            mIntentExtra = i_IntentExtra;
            mCategoryIndex = i_CategoryIndex;
            mPreferenceIndex = i_PreferenceIndex;
        }
    }

    /**
     * A preference of a screen whose summary shows its stored value (i_UpdateSummary); a
     * i_FullVersionOnly one is disabled in the free flavour. mPreference is null while another
     * screen is shown.
     */
    public static class PreferenceKey {
        public final Enum<?> mPreferenceScreen;
        public final String mPreferenceKey;
        public final boolean mUpdateSummary;
        public final boolean mFullVersionOnly;
        public Preference mPreference;

        public PreferenceKey( Enum<?> i_PreferenceScreen, String i_PreferenceKey, boolean i_UpdateSummary,
                              boolean i_FullVersionOnly ) {
            mPreferenceScreen = i_PreferenceScreen;
            mPreferenceKey = i_PreferenceKey;
            mUpdateSummary = i_UpdateSummary;
            mFullVersionOnly = i_FullVersionOnly;
        }
    }

    protected SharedPreferences mPrefs;
    protected SettingAction[] mSettingActions;
    protected PromoAppsHelper.AppName[] mFeaturedFreeAppsFirstRow = new PromoAppsHelper.AppName[]{};
    protected PromoAppsHelper.AppName[] mFeaturedFreeAppsSecondRow = new PromoAppsHelper.AppName[]{};
    protected ArrayList<PreferenceKey> mPreferenceKeysToUpdateArrayList = new ArrayList<PreferenceKey>();
    protected int mAutoScrollIndex;
    protected boolean mAutoScroll;

    SettingAction mSettingAction;
    FlavorConfigBase mFlavorConfig;
    Analytics mAnalytics;
    AdsHelperInterface mAdsHelper;

    // Held here: SharedPreferences keeps its listeners only weakly.
    final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged( SharedPreferences i_Prefs, String i_Key ) {
                    for ( PreferenceKey preferenceKey : mPreferenceKeysToUpdateArrayList )
                        if ( preferenceKey.mPreferenceKey.equals( i_Key ) )
                            updateSummary( preferenceKey );
                }
            };

    public abstract void initUI();

    /** Runs once the screen's preferences are loaded and mPrefs is set. */
    public abstract void initScreen( SettingAction i_SettingAction );

    /** A click on the preference with this key. */
    public abstract void onPreferenceTreeClick( String i_Key );

    /** Checks the preference of i_Key among i_Keys, unchecks the others and stores i_Key under i_PrefKey. */
    protected abstract void refreshCheckGroupPreference( String[] i_Keys, String i_Key, String i_PrefKey );

    protected abstract AdsHelperInterface getAdsHelper();
    protected abstract FlavorConfigBase getFlavorConfig();
    protected abstract Analytics getAnalytics();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mFlavorConfig = getFlavorConfig();
        mAnalytics = getAnalytics();
        initUI();
        setContentView( R.layout.aui_settings );

        // The screen named by the intent's action; the first one when there is none.
        mSettingAction = mSettingActions[0];
        for ( SettingAction action : mSettingActions )
            if ( action.mPreferenceScreen.name().equals( getIntent().getAction() ) )
                mSettingAction = action;

        // Before the XML is loaded, so its preferences use the file the wallpaper reads.
        getPreferenceManager().setSharedPreferencesName( getPackageName() );
        getPreferenceManager().setSharedPreferencesMode( MODE_PRIVATE );
        addPreferencesFromResource( mSettingAction.mXmlRes );
        mPrefs = getSharedPreferences( getPackageName(), MODE_PRIVATE );

        boolean free = mFlavorConfig.isFreeVersion();
        for ( PreferenceKey preferenceKey : mPreferenceKeysToUpdateArrayList ) {
            preferenceKey.mPreference = preferenceKey.mPreferenceScreen == mSettingAction.mPreferenceScreen ?
                    findPreference( preferenceKey.mPreferenceKey ) : null;
            if ( preferenceKey.mPreference != null && preferenceKey.mFullVersionOnly && free )
                preferenceKey.mPreference.setEnabled( false );
        }

        String setting = getIntent().getStringExtra( EXTRA_SETTING );
        for ( SettingIntentExtra extra : mSettingAction.mIntentExtras )
            if ( extra.mIntentExtra.name().equals( setting ) )
                openSetting( extra );

        initScreen( mSettingAction );
        mPrefs.registerOnSharedPreferenceChangeListener( mPrefsListener );
        if ( mAutoScroll )
            getListView().setSelection( mAutoScrollIndex );

        // Only the free flavour carries featured apps and ads.
        if ( free ) {
            showFeaturedApps( (ViewGroup) findViewById( R.id.featuredAppsFirstRow ), mFeaturedFreeAppsFirstRow );
            showFeaturedApps( (ViewGroup) findViewById( R.id.featuredAppsSecondRow ), mFeaturedFreeAppsSecondRow );
            mAdsHelper = getAdsHelper();
            mAdsHelper.initAds( this, (ViewGroup) findViewById( R.id.settingsBannerContainer ), null, null, null );
            mAdsHelper.requestAds();
        }
        mAnalytics.logScreen( "settings", mSettingAction.mPreferenceScreen.name() );
    }

    /** Scrolls to the extra's category and opens its preference when it names one. */
    void openSetting( SettingIntentExtra i_Extra ) {
        PreferenceScreen screen = getPreferenceScreen();
        // In the list each category is followed by its preferences.
        int position = 0;
        for ( int i = 0; i < i_Extra.mCategoryIndex; i++ ) {
            Preference preference = screen.getPreference( i );
            position += 1 + ( preference instanceof PreferenceCategory ? ( (PreferenceCategory) preference ).getPreferenceCount() : 0 );
        }
        mAutoScrollIndex = position + 1 + i_Extra.mPreferenceIndex;
        mAutoScroll = true;
        if ( i_Extra.mPreferenceIndex >= 0 )
            screen.onItemClick( getListView(), null, mAutoScrollIndex + getListView().getHeaderViewsCount(), 0 );
    }

    /** A row of buttons, one per app; a tap opens its store page. */
    void showFeaturedApps( ViewGroup i_Row, PromoAppsHelper.AppName[] i_Apps ) {
        for ( PromoAppsHelper.AppName app : i_Apps )
            i_Row.addView( PromoAppsHelper.newAppButton( this, mFlavorConfig.getStore(), app, mAnalytics ),
                    new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On load and on each return: another screen (the heart image editor) may have changed
        // what a summary shows.
        for ( PreferenceKey preferenceKey : mPreferenceKeysToUpdateArrayList )
            updateSummary( preferenceKey );
    }

    @Override
    protected void onDestroy() {
        mPrefs.unregisterOnSharedPreferenceChangeListener( mPrefsListener );
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick( PreferenceScreen i_PreferenceScreen, Preference i_Preference ) {
        if ( i_Preference.getKey() != null )
            onPreferenceTreeClick( i_Preference.getKey() );
        return super.onPreferenceTreeClick( i_PreferenceScreen, i_Preference );
    }

    /** Shows the stored value of the key as its preference's summary. */
    public void updateSummary( PreferenceKey i_PreferenceKey ) {
        Object value = mPrefs.getAll().get( i_PreferenceKey.mPreferenceKey );
        if ( i_PreferenceKey.mUpdateSummary && i_PreferenceKey.mPreference != null && value != null )
            i_PreferenceKey.mPreference.setSummary( String.valueOf( value ) );
    }

    public Enum<?> getCurrentPreferenceScreen() {
        return mSettingAction.mPreferenceScreen;
    }

    @Override
    public Display getCurrentDisplay() {
        return getWindowManager().getDefaultDisplay();
    }
}
