/* Stand-in for MapLibre Android (its native renderer does not load here): only the members this app calls. */
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public SymbolLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }

    public TransitionOptions getIconHaloWidthTransition() {
        return (TransitionOptions) properties.get("icon-halo-width-transition");
    }

    public void setIconHaloWidthTransition(TransitionOptions options) {
        properties.put("icon-halo-width-transition", options);
    }
}
