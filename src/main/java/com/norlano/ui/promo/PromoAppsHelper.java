package com.norlano.ui.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.norlano.ui.R;

import analytics.Analytics;

/**
 * The apps the welcome and settings screens feature, by the name shown for each.
 */
public class PromoAppsHelper {

    public enum AppName {
        NATURE_TREE( R.string.aui_promo_nature_tree ),
        LTTLE_WITCH( R.string.aui_promo_little_witch ),
        FIREWORKS( R.string.aui_promo_fireworks ),
        NATURE_TREE_FULL( R.string.aui_promo_nature_tree ),
        LTTLE_WITCH_FULL( R.string.aui_promo_little_witch ),
        FIREWORKS_FULL( R.string.aui_promo_fireworks );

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

    /** A button with the app's name; a tap is logged and opens the store's search for it. */
    public static Button newAppButton( final Activity i_Activity, final StoreSettings.Stores i_Store,
                                       final AppName i_App, final Analytics i_Analytics ) {
        Button button = new Button( i_Activity );
        button.setText( getAppTitle( i_Activity, i_App ) );
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                i_Analytics.logEvent( "featured_app", i_App.name() );
                try {
                    i_Activity.startActivity( getStoreSearchIntent( i_Activity, i_Store, i_App ) );
                } catch ( ActivityNotFoundException e ) {
                    // no store app on the device
                }
            }
        } );
        return button;
    }
}
