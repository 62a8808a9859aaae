/*
 * Stand-in for MapLibre Android (its native renderer does not load here): Web Mercator from the
 * camera (target, zoom, bearing; tilt is not drawn) and the view's size, 512 px world at zoom 0.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class Projection {
    static final double WORLD = 512.0;
    private final MapLibreMap map;

    Projection(MapLibreMap map) {
        this.map = map;
    }

    /** Mercator x of a longitude, 0..1 across the world. */
    static double x(double lng) {
        return (lng + 180.0) / 360.0;
    }

    /** Mercator y of a latitude, 0 at the north edge, 1 at the south edge. */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition cam = map.getCameraPosition();
        double scale = WORLD * Math.pow(2, cam.zoom);
        double dx = (x(latLng.getLongitude()) - x(cam.target.getLongitude())) * scale;
        double dy = (y(latLng.getLatitude()) - y(cam.target.getLatitude())) * scale;
        double b = Math.toRadians(-cam.bearing);
        return new PointF(
                (float) (map.getWidth() / 2 + dx * Math.cos(b) - dy * Math.sin(b)),
                (float) (map.getHeight() / 2 + dx * Math.sin(b) + dy * Math.cos(b)));
    }
}
