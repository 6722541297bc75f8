/*
 * Chooses which ad placements a screen loads and hands their codes to the AdsHelper base. A static
 * table maps each placement to its ad unit parts and ad type. The constructor picks at most one
 * banner and one interstitial for the given screen and passes the matching subset of that table to
 * setAdCodes.
 */
package com.norlano.lw.valentines.gle.ads;

import com.norlano.ads.AdsHelper;
import com.norlano.ui.ads.AdCode;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;

public class AdsManager extends AdsHelper {

    public enum AdPlacement {
        BANNER_MAIN1,
        BANNER_MAIN2,
        INTERSTITIAL_MAIN,
        BANNER_SETTINGS,
        INTERSTITIAL_GETIMAGE
    }

    public enum AdScreen {
        WELCOME,
        SETTINGS,
        GET_IMAGE
    }

    final static String appId2 = AdCode.getAppId( "YOUR_PUBLISHER_ID", "YOUR_APP_ID" );
    /**
     * One entry per AdPlacement: three adaptive banners and two interstitials.
     */
    public static final AdCode[] adCodes = new AdCode[]{
            new AdCode(AdPlacement.BANNER_MAIN1, "YOUR_PUBLISHER_ID/AD_UNIT_1_PART", "AD_UNIT_1_REST", AdsHelperInterface.AdType.BANNER_ADAPTIVE),
            new AdCode(AdPlacement.BANNER_MAIN2, "YOUR_PUBLISHER_ID/AD_UNIT_2_PART", "AD_UNIT_2_REST", AdsHelperInterface.AdType.BANNER_ADAPTIVE),
            new AdCode(AdPlacement.INTERSTITIAL_MAIN, "YOUR_PUBLISHER_ID/AD_UNIT_3_PART", "AD_UNIT_3_REST", AdsHelperInterface.AdType.INTERSTITIAL),
            new AdCode(AdPlacement.INTERSTITIAL_GETIMAGE, "YOUR_PUBLISHER_ID/AD_UNIT_4_PART", "AD_UNIT_4_REST", AdsHelperInterface.AdType.INTERSTITIAL),
            new AdCode(AdPlacement.BANNER_SETTINGS, "YOUR_PUBLISHER_ID/AD_UNIT_5_PART", "AD_UNIT_5_REST", AdsHelperInterface.AdType.BANNER_ADAPTIVE)};

    public AdsManager(AdsActionsInterface i_AdsActionsInterface, AdScreen i_AdScreen ) {
        super(i_AdsActionsInterface, appId2, false);

        AdPlacement banner = null, interstitial = null;
        if (i_AdScreen == AdScreen.WELCOME )
        {
            // Math.random() is in [0,1), so each main banner is chosen about half the time.
            banner = (Math.random() <0.5 )?
                    AdPlacement.BANNER_MAIN1 :
                    AdPlacement.BANNER_MAIN2;
            interstitial = AdPlacement.INTERSTITIAL_MAIN;
        }
        else
        if (i_AdScreen == AdScreen.SETTINGS )
        {
            // The settings screen gets only a banner, and interstitial stays null.
            banner = AdPlacement.BANNER_SETTINGS;
        }
        else {
            // Reached for GET_IMAGE and also for a null screen; banner stays null here.
            interstitial = AdPlacement.INTERSTITIAL_GETIMAGE;
        }

        setAdCodes(AdCode.getAdCodesSubarrayFromArray(adCodes, new AdPlacement[]{banner, interstitial}));
    }
}
