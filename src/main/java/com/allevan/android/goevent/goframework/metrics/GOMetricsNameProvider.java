package com.allevan.android.goevent.goframework.metrics;

/**
 * Gives the name a screen is reported under to GOMetricsManager; "NO_ANALYTICS" for a screen not reported.
 */
public interface GOMetricsNameProvider {

    /**
     * Returned as is to GOMetricsManager; only the exact string "NO_ANALYTICS" keeps a screen out
     * of metrics.
     */
    String getMetricsViewName();
}
