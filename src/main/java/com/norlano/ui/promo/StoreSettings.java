package com.norlano.ui.promo;

import android.content.Intent;
import android.net.Uri;

/**
 * The stores an app can be sold in, and the page of an app in each.
 */
public class StoreSettings {

    public enum Stores {
        GOOGLE_PLAY
    }

    /** Opens the store page of the app with the given package. */
    public static Intent getStorePageIntent( Stores i_Store, String i_PackageName ) {
        return new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + i_PackageName ) );
    }

    /** Opens the store's search for the given words. */
    public static Intent getStoreSearchIntent( Stores i_Store, String i_Query ) {
        return new Intent( Intent.ACTION_VIEW, Uri.parse( "market://search?q=" + Uri.encode( i_Query ) ) );
    }
}
