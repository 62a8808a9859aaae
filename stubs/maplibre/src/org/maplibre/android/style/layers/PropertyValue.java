/* Stand-in for MapLibre Android (its native renderer does not load here): only the members this app calls. */
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
