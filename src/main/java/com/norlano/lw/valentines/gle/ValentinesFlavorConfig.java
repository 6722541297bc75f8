/*
 * Sets flavor fields from the package name: containing ".lite" means the free build, the name
 * minus ".lite" is the premium package, and the store is Google Play.
 */
package com.norlano.lw.valentines.gle;

import android.content.Context;

import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.StoreSettings;

public class ValentinesFlavorConfig extends FlavorConfigBase {

    public ValentinesFlavorConfig( Context i_Context ) {
        super( i_Context );
        mFreeVersion = i_Context.getPackageName().contains(".lite");
        mPremiumPackageName = i_Context.getPackageName().replace(".lite", "");
        mStore = StoreSettings.Stores.GOOGLE_PLAY;
    }
}
