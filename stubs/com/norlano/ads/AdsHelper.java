/*
 * Stand-in for the ads service (the published app wraps an ads SDK here, which cannot be had).
 * It keeps the codes and settings it is given and logs what it is asked, but never has an ad to
 * show: no banner is filled and no interstitial is ever ready.
 */
package com.norlano.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norlano.ui.ads.AdCode;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;

public class AdsHelper implements AdsHelperInterface {

    static final String TAG = "AdsHelper";

    protected final String mAppId;
    protected AdCode[] mAdCodes = new AdCode[0];
    protected boolean mPersonalized = true;
    protected int mInterstitialShowsCountCycle = 1;

    public AdsHelper( AdsActionsInterface i_AdsActions, String i_AppId, boolean i_TestAds ) {
        mAppId = i_AppId;
    }

    protected void setAdCodes( AdCode[] i_AdCodes ) {
        mAdCodes = i_AdCodes;
    }

    @Override
    public void initAds( Activity i_Activity, ViewGroup i_BannerContainer, ViewGroup i_SecondBannerContainer,
                         View i_ViewHiddenWithAds, View i_ViewShownWithAds ) {
        Log.i( TAG, "init " + mAppId + " for " + i_Activity.getClass().getSimpleName() );
    }

    @Override
    public void setPersonalized( boolean i_Personalized ) {
        mPersonalized = i_Personalized;
    }

    @Override
    public void setInterstitialShowsCountCycle( int i_Cycle ) {
        mInterstitialShowsCountCycle = i_Cycle;
    }

    @Override
    public void requestAds() {
        for ( AdCode code : mAdCodes )
            Log.i( TAG, "no " + code.mAdType + " to show for " + code.mPlacement + " (" + code.mCode
                    + ", personalized " + mPersonalized + ", every " + mInterstitialShowsCountCycle + ")" );
    }

    @Override
    public void prepareInterstital() {
        requestAds();
    }

    @Override
    public boolean checkInterstitialState() {
        return false;
    }

    @Override
    public void showInterstitial() {
        Log.i( TAG, "no interstitial to show" );
    }
}
