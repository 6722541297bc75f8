package com.norlano.ui.ads;

import android.view.Display;

/**
 * What an ads helper asks of, and tells, the screen that shows its ads.
 */
public interface AdsActionsInterface {
    Display getCurrentDisplay();
    void adRewardWasShown();
    void onUserEarnedReward();
    void onRewardFailed( int i_Code );
    void onInterstitialOpened();
    void onInterstitialClosed();
    void onInterstitialLoaded();
}
