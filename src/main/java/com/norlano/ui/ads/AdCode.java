package com.norlano.ui.ads;

import java.util.ArrayList;

/**
 * One ad unit: the placement it serves, its code in two parts and its type.
 */
public class AdCode {

    public final Enum<?> mPlacement;
    public final String mCode;
    public final AdsHelperInterface.AdType mAdType;

    public AdCode( Enum<?> i_Placement, String i_CodeFirstPart, String i_CodeSecondPart,
                   AdsHelperInterface.AdType i_AdType ) {
        mPlacement = i_Placement;
        mCode = i_CodeFirstPart + i_CodeSecondPart;
        mAdType = i_AdType;
    }

    /** The app id of the ads service: publisher part and app part. */
    public static String getAppId( String i_PublisherId, String i_AppId ) {
        return i_PublisherId + "~" + i_AppId;
    }

    /** The codes of the given placements, in their order; null placements are skipped. */
    public static AdCode[] getAdCodesSubarrayFromArray( AdCode[] i_AdCodes, Enum<?>[] i_Placements ) {
        ArrayList<AdCode> codes = new ArrayList<>();
        for ( Enum<?> placement : i_Placements )
            for ( AdCode code : i_AdCodes )
                if ( placement != null && code.mPlacement == placement )
                    codes.add( code );
        return codes.toArray( new AdCode[0] );
    }
}
