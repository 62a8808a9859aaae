/*
 * Stand-in for MapLibre Android (its native renderer does not load here): a layer keeps its
 * source, source layer, minimum zoom, filter and paint/layout properties (name to value).
 */
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;
import org.maplibre.android.style.expressions.Expression;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private String sourceLayer;
    private float minZoom;
    private Expression filter;
    final Map<String, Object> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceLayer() {
        return sourceLayer;
    }

    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public Expression getFilter() {
        return filter;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    /**
     * Only stores each value by name; real MapLibre checks the calling thread and hands each value
     * to its native renderer.
     */
    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v.value);
    }

    public PropertyValue<String> getVisibility() {
        Object v = properties.get("visibility");
        return new PropertyValue<>("visibility", v == null ? Property.VISIBLE : (String) v);
    }
}
