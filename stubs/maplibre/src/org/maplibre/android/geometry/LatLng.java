/*
 * Stand-in for MapLibre Android (its native renderer does not load here): a point; like the real
 * one it refuses a latitude outside -90..90 and a longitude that is not finite.
 */
package org.maplibre.android.geometry;

public final class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        if (!(latitude >= -90 && latitude <= 90)) throw new IllegalArgumentException("latitude must be between -90 and 90");
        if (!Double.isFinite(longitude)) throw new IllegalArgumentException("longitude must be finite");
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
