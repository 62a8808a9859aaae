/*
 * Stand-in for MapLibre Android (its native renderer does not load here): a GeoJSON source keeps
 * its FeatureCollection text; the stand-in map reads its features to answer taps.
 */
package org.maplibre.android.style.sources;

import java.util.List;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Feature;

public class GeoJsonSource extends Source {
    private String geoJson;
    private List<Feature> features;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(String geoJson) {
        this.geoJson = geoJson;
        features = null;
    }

    public List<Feature> getFeatures() {
        if (features == null) features = FeatureCollection.fromJson(geoJson).features();
        return features;
    }
}
