package com.cysadex.common;

import android.location.Location;
import android.os.SystemClock;

import java.util.Date;

/**
 * Wraps a Location. Its age is always measured by the shared helper from getHelper, which is a
 * MaxLocationHelper.
 */
public class AgedLocation {
    private static final long NANOSECONDS_IN_A_SECOND = 1000000000;

    private static final LocationHelper sLocationHelper = LocationHelper.getHelper();
    private final Location location;

    AgedLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * @return The age of the location relative to now in seconds.
     */
    public long getAge() {
        // Nanoseconds are truncated to whole seconds, e.g. 2,900,000,000 ns gives 2.
        return sLocationHelper.getAge(location) / NANOSECONDS_IN_A_SECOND;
    }

    /**
     * Determine if this location is recent.
     *
     * @param ageNSecs
     *            maximum age for it to be deemed recent (in seconds)
     */
    public boolean isRecent(int ageNSecs) {
        // The comparison uses the truncated seconds, so with ageNSecs 5 an age of 5.9 s still
        // counts as recent.
        return (sLocationHelper.getAge(location) / NANOSECONDS_IN_A_SECOND <= ageNSecs);
    }

    /**
     * Determine if this location is accurate.
     *
     * @param accuracyM
     *            maximum accuracy for it to be deemed accurate (in meters)
     */
    public boolean isAccurate(int accuracyM) {
        // The float accuracy is compared with the int limit, and an equal value counts as
        // accurate.
        return (location.getAccuracy() <= accuracyM);
    }

    @Override
    public String toString() {
        return location.getProvider() + "("
                + location.getLatitude() + "," + location.getLongitude()
                + ")/" + location.getAccuracy() + " at "
                + new Date(location.getTime()) + " aged " + getAge();
    }

    static class LocationHelper {
        static LocationHelper sHelper;

        /**
         * Get the shared helper, which measures age using elapsed realtime.
         */
        static synchronized LocationHelper getHelper() {
            if (sHelper == null) {
                sHelper = new MaxLocationHelper();
            }
            return sHelper;
        }

        /**
         * Calculate the age of the location relative to now.
         *
         * @param location
         * @return the age in ns
         */
        long getAge(Location location) {
            // Wall-clock milliseconds times 1,000,000 give nanoseconds, e.g. 1500 ms gives
            // 1,500,000,000 ns.
            return (System.currentTimeMillis() - location.getTime()) * 1000
                    * 1000;
        }
    }

    static class MaxLocationHelper extends LocationHelper {
        @Override
        long getAge(Location location) {
            // Elapsed realtime ignores wall-clock changes. Both readings are in nanoseconds.
            return SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos();
        }
    }
}
