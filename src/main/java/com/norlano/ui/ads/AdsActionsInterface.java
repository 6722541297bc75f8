package com.norlano.ui.ads;

import android.view.Display;

/**
 * What an ads helper asks of, and tells, the screen that shows its ads. A screen with no rewarded
 * ads, or with no step that waits on an interstitial, has nothing to do on those calls.
 */
public interface AdsActionsInterface {
    Display getCurrentDisplay();
    default void adRewardWasShown() {}
    default void onUserEarnedReward() {}
    default void onRewardFailed( int i_Code ) {}
    default void onInterstitialOpened() {}
    default void onInterstitialClosed() {}
    default void onInterstitialLoaded() {}
}
