package com.norlano.ui.promo;

import android.content.Context;
import android.content.Intent;

import com.norlano.ui.R;

/**
 * The apps the welcome and settings screens feature: the package each has in the store and the
 * name shown for it.
 */
public class PromoAppsHelper {

    public enum AppName {
        NATURE_TREE( "com.norlano.lw.naturetree.gle.lite", R.string.aui_promo_nature_tree ),
        LTTLE_WITCH( "com.norlano.lw.littlewitch.gle.lite", R.string.aui_promo_little_witch ),
        FIREWORKS( "com.norlano.lw.fireworks.gle.lite", R.string.aui_promo_fireworks ),
        NATURE_TREE_FULL( "com.norlano.lw.naturetree.gle", R.string.aui_promo_nature_tree ),
        LTTLE_WITCH_FULL( "com.norlano.lw.littlewitch.gle", R.string.aui_promo_little_witch );

        public final String mPackageName;
        public final int mTitle;

        AppName( String i_PackageName, int i_Title ) {
            mPackageName = i_PackageName;
            mTitle = i_Title;
        }
    }

    public static String getAppTitle( Context i_Context, AppName i_App ) {
        return i_Context.getString( i_App.mTitle );
    }

    /** Opens the app's page in the store. */
    public static Intent getStorePageIntent( StoreSettings.Stores i_Store, AppName i_App ) {
        return StoreSettings.getStorePageIntent( i_Store, i_App.mPackageName );
    }
}
