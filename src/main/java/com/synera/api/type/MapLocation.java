/*
 * Keeps each coordinate twice: public lat and lon hold whatever was last passed in, while the
 * private copies read by the getters take only values inside the open ranges. After invalid input,
 * the getters keep the previous valid value, or 0.0 if none was ever set.
 */
package com.synera.api.type;

import com.synera.api.logging.LDLog;

public class MapLocation {
    public double lat;
    public double lon;
    private double pLat;
    private double pLon;

    public MapLocation(double lon, double lat) {
        if (setLocation(lon, lat) == false) {
            LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Invalid location: lon=" + lon + ",lat=" + lat);
        }
    }

    public boolean setLocation(double lon, double lat) {
        boolean valid = false;
        if (isValidValue(lon, lat)) {
            valid = true;
            setLon(lon);
            setLat(lat);
        } else {
            this.lat = lat;
            this.lon = lon;
            valid = false;
        }
        return valid;
    }

    private boolean isValidValue(double lon, double lat) {
        boolean result = false;
        // The bounds are exclusive, so lat 90 or lon 180 counts as invalid.
        if (lat > -90 && lat < 90 && lon > -180 && lon < 180) {
            result = true;
        }
        return result;
    }

    public boolean setLat(double lat) {
        this.lat = lat;
        boolean valid = false;
        if (isValidValue(0, lat)) {
            valid = true;
            pLat = lat;
        }
        return valid;
    }

    public boolean setLon(double lon) {
        this.lon = lon;
        boolean valid = false;
        if (isValidValue(lon, 0)) {
            valid = true;
            pLon = lon;
        }
        return valid;
    }

    public double getLat() {
        return pLat;
    }

    public double getLon() {
        return pLon;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the public values, which may be out of range, not the values the getters
        // return.
        if (obj instanceof MapLocation) {
            return (((MapLocation) obj).lat == this.lat && ((MapLocation) obj).lon == this.lon);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        return "lat=" + lat + ",lon=" + lon;
    }
}
