/*
 * Holds constants for a tiled map projection. The base class has the same numbers as EPSG3857, and
 * each nested subclass sets every field in its constructor. Instances compare equal by their srs
 * string alone.
 */
package com.synera.api;

public class Projections {
    /**
     * point per degree for maxZoom
     */
    public double pointPerDegree = 745654.0444444445;
    public double ratio = 1.0;
    public int size;
    public String srs;
    public int maxLat = 180;
    /**
     * 2^28 points spread over 360 degrees gives pointPerDegree: 268435456 / 360 = 745654.044...
     */
    public long maxPointX = 1L << 28;
    public long maxPointY = 1L << 28;
    public long maxResolution = 1L << 20;
    public double maxY = 2.0037508342789E07;
    public int maxZoom = 20;
    public int minLon = -180;
    public double minX = -2.0037508342789E07;
    /**
     * normSize is twice maxY (2 × 2.0037508342789E07 = 4.0075016685578E07), and minX is -maxY.
     */
    public double normSize = 4.0075016685578E07;

    @Override
    public boolean equals(Object obj) {
        // Only srs is compared, so ratio, maxZoom and the other fields play no part.
        if (obj instanceof Projections) {
            return ((Projections) obj).srs.equals(srs);
        } else {
            return false;
        }
    }

    public static class EPSG3857 extends Projections {
        public EPSG3857() {
            size = 360;
            pointPerDegree = 745654.0444444445;
            ratio = 1.0;
            srs = "EPSG:3857";
            maxLat = 180;
            maxPointX = 1L << 28;
            maxPointY = 1L << 28;
            maxResolution = 1L << 20;
            maxY = 2.0037508342789E07;
            maxZoom = 20;
            minLon = -180;
            minX = -2.0037508342789E07;
            normSize = 4.0075016685578E07;
        }
    }

    public static class EPSG4326 extends Projections {
        public EPSG4326() {
            size = 360;
            pointPerDegree = 745654.0444444445;
            // A ratio of 0.5 matches maxPointY being 2^27, which is half of maxPointX at 2^28.
            ratio = 2.0 / 4.0;
            srs = "EPSG:4326";
            maxLat = 90;
            maxPointX = 1L << 28;
            maxPointY = 1L << 27;
            maxResolution = 1L << 20;
            // Here the extent is in degrees: maxY is 90, minX is -180 and normSize is 360.
            maxY = 90;
            maxZoom = 20;
            minLon = -180;
            minX = -180;
            normSize = 360;
        }
    }
}
