/* Stand-in for MapLibre Android (its native renderer does not load here): bounds of two or more points. */
package org.maplibre.android.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no equals, unlike MapLibre's LatLngBounds, which compares bounds by their four edges.
 */
public final class LatLngBounds {
    private final double north;
    private final double south;
    private final double east;
    private final double west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public double getLatNorth() {
        return north;
    }

    public double getLatSouth() {
        return south;
    }

    public double getLonEast() {
        return east;
    }

    public double getLonWest() {
        return west;
    }

    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }

        public LatLngBounds build() {
            if (points.size() < 2) throw new IllegalStateException("Cannot create a LatLngBounds from less than 2 points");
            double n = -90, s = 90, e = -180, w = 180;
            for (LatLng p : points) {
                n = Math.max(n, p.getLatitude());
                s = Math.min(s, p.getLatitude());
                e = Math.max(e, p.getLongitude());
                w = Math.min(w, p.getLongitude());
            }
            return new LatLngBounds(n, e, s, w);
        }
    }
}
