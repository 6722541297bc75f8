package com.norlano.ui.preferences;

import android.graphics.Color;

public class ColorDialog {

    /**
     * The colour at position i_Unit (0 to 1) along a table of colours, each channel interpolated
     * linearly between the two entries around it: 0 gives the first entry and 1 the last.
     */
    public static int interpColor( int[] i_Colors, float i_Unit ) {
        if ( i_Unit <= 0 )
            return i_Colors[0];
        if ( i_Unit >= 1 )
            return i_Colors[i_Colors.length - 1];
        float p = i_Unit * ( i_Colors.length - 1 );
        int i = (int) p;
        p -= i;
        int c0 = i_Colors[i];
        int c1 = i_Colors[i + 1];
        return Color.argb( ave( Color.alpha( c0 ), Color.alpha( c1 ), p ),
                ave( Color.red( c0 ), Color.red( c1 ), p ),
                ave( Color.green( c0 ), Color.green( c1 ), p ),
                ave( Color.blue( c0 ), Color.blue( c1 ), p ) );
    }

    private static int ave( int i_From, int i_To, float i_Part ) {
        return i_From + Math.round( i_Part * ( i_To - i_From ) );
    }
}
