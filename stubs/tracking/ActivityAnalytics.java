/*
 * Stand-in for the analytics service (it cannot be had here): each event and screen an activity
 * reports is written to the log.
 */
package tracking;

import android.app.Activity;
import android.util.Log;

import analytics.Analytics;

public class ActivityAnalytics implements Analytics {

    final String mActivityName;

    public ActivityAnalytics( Activity i_Activity ) {
        mActivityName = i_Activity.getClass().getSimpleName();
    }

    @Override
    public void logEvent( String i_Event, String i_Param ) {
        Log.i( "Analytics", mActivityName + " event " + i_Event + " " + i_Param );
    }

    @Override
    public void logScreen( String i_Screen, String i_Params ) {
        Log.i( "Analytics", mActivityName + " screen " + i_Screen + " " + i_Params );
    }
}
