/* Stand-in for MapLibre Android (its native renderer does not load here): only the members this app calls. */
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public CircleLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public CircleLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }
}
