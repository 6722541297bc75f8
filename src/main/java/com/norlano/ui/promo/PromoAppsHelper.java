package com.norlano.ui.promo;

import android.content.Context;
import android.content.Intent;

import com.norlano.ui.R;

/**
 * The apps the welcome and settings screens feature, by the name shown for each.
 */
public class PromoAppsHelper {

    public enum AppName {
        NATURE_TREE( R.string.aui_promo_nature_tree ),
        LTTLE_WITCH( R.string.aui_promo_little_witch ),
        FIREWORKS( R.string.aui_promo_fireworks ),
        NATURE_TREE_FULL( R.string.aui_promo_nature_tree ),
        LTTLE_WITCH_FULL( R.string.aui_promo_little_witch );

        public final int mTitle;

        AppName( int i_Title ) {
            mTitle = i_Title;
        }
    }

    public static String getAppTitle( Context i_Context, AppName i_App ) {
        return i_Context.getString( i_App.mTitle );
    }

    /** Looks the app up in the store by its name. */
    public static Intent getStoreSearchIntent( Context i_Context, StoreSettings.Stores i_Store, AppName i_App ) {
        return StoreSettings.getStoreSearchIntent( i_Store, getAppTitle( i_Context, i_App ) );
    }
}
