/*
 * Stand-in for MapLibre Android (its native renderer does not load here): the map keeps the
 * camera (moves apply at once, zoom held within the preferences), the style and the tap listeners.
 * queryRenderedFeatures answers from the GeoJSON that the named layers' sources hold near the
 * point, honouring each layer's filter, minimum zoom and visibility, topmost first (top layer, and
 * within a layer the feature drawn last).
 * performMapClick / performMapLongClick stand for a user's tap and long press.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class MapLibreMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private Style style;
    private Style loading;

    MapLibreMap(MapView view) {
        this.view = view;
    }

    public float getWidth() {
        return view.getWidth();
    }

    public float getHeight() {
        return view.getHeight();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(maxZoom, next.zoom)), next.tilt, next.bearing);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        // Ignores the duration and moves at once, whereas MapLibre animates the camera over
        // durationMs.
        moveCamera(update);
    }

    /**
     * Empty body, since nothing animates here; MapLibre stops any running camera transition.
     */
    public void cancelTransitions() {
    }

    public void setMinZoomPreference(double zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(double zoom) {
        maxZoom = zoom;
    }

    /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double w = getWidth() - padding[0] - padding[2];
        double h = getHeight() - padding[1] - padding[3];
        if (w <= 0 || h <= 0) return null;
        double dx = Projection.x(bounds.getLonEast()) - Projection.x(bounds.getLonWest());
        double dy = Projection.y(bounds.getLatSouth()) - Projection.y(bounds.getLatNorth());
        double zoom = Math.log(Math.min(w / Math.max(dx, 1e-12), h / Math.max(dy, 1e-12)) / Projection.WORLD) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), Math.min(zoom, maxZoom), 0, 0);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public Style getStyle() {
        return style;
    }

    /** Drops the current style; a fresh, empty one is ready on the main looper's next turn. */
    public void setStyle(String url, Style.OnStyleLoaded callback) {
        // The url is ignored and the new style stays empty, whereas MapLibre downloads and parses
        // the style at that URL before calling back.
        Style next = new Style();
        style = null;
        loading = next;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loading != next) return;
            style = next;
            callback.onStyleLoaded(next);
        });
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    /** A tap at the point: listeners in the order added, until one consumes it. */
    public boolean performMapClick(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(point)) return true;
        }
        return false;
    }

    public boolean performMapLongClick(LatLng point) {
        for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) {
            if (l.onMapLongClick(point)) return true;
        }
        return false;
    }

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> out = new ArrayList<>();
        if (style == null) return out;
        List<String> wanted = Arrays.asList(layerIds);
        for (int i = style.layers.size() - 1; i >= 0; i--) {
            Layer layer = style.layers.get(i);
            if (!wanted.isEmpty() && !wanted.contains(layer.getId())) continue;
            // A layer is skipped only below its minimum zoom, whereas MapLibre also leaves out a
            // layer at or above its maximum zoom.
            if (Property.NONE.equals(layer.getVisibility().value) || camera.zoom < layer.getMinZoom()) continue;
            Source source = style.getSource(layer.getSourceId());
            // Only GeoJSON sources are searched here, while MapLibre queries every rendered
            // source, vector tiles included.
            if (!(source instanceof GeoJsonSource)) continue;
            // Within a layer a later feature is drawn over an earlier one, so it comes first.
            List<Feature> features = ((GeoJsonSource) source).getFeatures();
            for (int j = features.size() - 1; j >= 0; j--) {
                Feature f = features.get(j);
                if (layer.getFilter() != null && !Boolean.TRUE.equals(layer.getFilter().evaluate(f, camera.zoom))) continue;
                if (f.geometry() != null && hits(f.geometry(), point, layer)) out.add(f);
            }
        }
        return out;
    }

    /** Points within 15 px, lines within 6 px of a line layer, inside a polygon for fill layers. */
    private boolean hits(Geometry g, PointF p, Layer layer) {
        if (g instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) g).geometries()) {
                if (hits(part, p, layer)) return true;
            }
            return false;
        }
        List<List<Point>> paths = new ArrayList<>();
        if (g instanceof Point) paths.add(Collections.singletonList((Point) g));
        else if (g instanceof MultiPoint) for (Point pt : ((MultiPoint) g).coordinates()) paths.add(Collections.singletonList(pt));
        else if (g instanceof LineString) paths.add(((LineString) g).coordinates());
        else if (g instanceof MultiLineString) paths.addAll(((MultiLineString) g).coordinates());
        else if (g instanceof Polygon) paths.addAll(((Polygon) g).coordinates());
        else if (g instanceof MultiPolygon) for (List<List<Point>> poly : ((MultiPolygon) g).coordinates()) paths.addAll(poly);
        if (layer instanceof FillLayer || layer instanceof FillExtrusionLayer) {
            if (!(g instanceof Polygon || g instanceof MultiPolygon)) return false;
            boolean inside = false;
            for (List<Point> ring : paths) {
                for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                    PointF a = screen(ring.get(i));
                    PointF b = screen(ring.get(j));
                    if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside;
                }
            }
            return inside;
        }
        // Fixed radii stand in for the drawn extent; MapLibre tests the rendered shape, such as
        // icon size, circle radius or line width.
        float radius = layer instanceof LineLayer ? 6f : 15f;
        for (List<Point> path : paths) {
            for (int i = 0; i < path.size(); i++) {
                PointF a = screen(path.get(i));
                PointF b = i + 1 < path.size() ? screen(path.get(i + 1)) : a;
                if (distance(p, a, b) <= radius) return true;
            }
        }
        return false;
    }

    private PointF screen(Point pt) {
        return projection.toScreenLocation(new LatLng(pt.latitude(), pt.longitude()));
    }

    /** Distance from p to the segment ab. */
    private static double distance(PointF p, PointF a, PointF b) {
        double len = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / len));
        return Math.hypot(p.x - (a.x + t * (b.x - a.x)), p.y - (a.y + t * (b.y - a.y)));
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }
}
