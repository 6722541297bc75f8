package com.norlano.ui.preferences;

import android.content.Context;

public class AttributesHelper {

    /** The values of a string-array resource. */
    public static String[] getArrayResourcesStringValues( Context i_Context, int i_ArrayRes ) {
        return i_Context.getResources().getStringArray( i_ArrayRes );
    }
}
