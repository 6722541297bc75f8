package com.norlano.lib.graphics.gl.color;

import android.graphics.Color;

/**
 * A palette of 101 colours (indices 0 to 100, one per slider step) around the hue circle, from
 * red through magenta, blue, cyan, green and yellow back to red: the order of the wallpaper's
 * depth colour table.
 */
public class ColorPalette {

    public static int[] colors = new int[101];

    static {
        for ( int i = 0; i < colors.length; i++ )
            colors[i] = Color.HSVToColor( new float[]{ 360f * ( colors.length - 1 - i ) / ( colors.length - 1 ), 1f, 1f } );
    }
}
