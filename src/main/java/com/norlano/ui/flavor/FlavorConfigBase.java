package com.norlano.ui.flavor;

import android.content.Context;

import com.norlano.ui.promo.StoreSettings;

/**
 * What a flavour of an app is: free or full, the package of the full version and the store that
 * sells it. Subclasses fill the fields in their constructor.
 */
public class FlavorConfigBase {

    protected boolean mFreeVersion;
    protected String mPremiumPackageName;
    protected StoreSettings.Stores mStore;

    public FlavorConfigBase( Context i_Context ) {
    }

    public boolean isFreeVersion() {
        return mFreeVersion;
    }

    public StoreSettings.Stores getStore() {
        return mStore;
    }
}
