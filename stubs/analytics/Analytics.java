/*
 * Stand-in for the analytics service's API (it cannot be had here): the events and screens an
 * app reports. tracking.ActivityAnalytics writes them to the log.
 */
package analytics;

public interface Analytics {
    void logEvent( String i_Event, String i_Param );
    void logScreen( String i_Screen, String i_Params );
}
