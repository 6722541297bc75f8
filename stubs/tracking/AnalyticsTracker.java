/*
 * Stand-in for the analytics service's tracker (it cannot be had here): logs like
 * ActivityAnalytics.
 */
package tracking;

import android.app.Activity;

public class AnalyticsTracker extends ActivityAnalytics {

    public AnalyticsTracker( Activity i_Activity ) {
        super( i_Activity );
    }
}
