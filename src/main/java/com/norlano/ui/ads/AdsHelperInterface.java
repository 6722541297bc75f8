package com.norlano.ui.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's view of an ads service: banners in the given containers and an interstitial shown
 * every few requests.
 */
public interface AdsHelperInterface {

    enum AdType {
        BANNER_ADAPTIVE,
        INTERSTITIAL
    }

    void initAds( Activity i_Activity, ViewGroup i_BannerContainer, ViewGroup i_SecondBannerContainer,
                  View i_ViewHiddenWithAds, View i_ViewShownWithAds );
    void setPersonalized( boolean i_Personalized );
    void setInterstitialShowsCountCycle( int i_Cycle );
    void requestAds();
    void prepareInterstital();
    boolean checkInterstitialState();
    void showInterstitial();
}
