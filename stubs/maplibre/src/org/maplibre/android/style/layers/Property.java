/* Stand-in for MapLibre Android (its native renderer does not load here): only the members this app calls. */
package org.maplibre.android.style.layers;

public final class Property {
    public static final String NONE = "none";
    public static final String VISIBLE = "visible";
    public static final String LINE_JOIN_ROUND = "round";
    public static final String LINE_CAP_ROUND = "round";
    public static final String SYMBOL_PLACEMENT_LINE = "line";
    public static final String TEXT_ROTATION_ALIGNMENT_MAP = "map";
    public static final String TEXT_ANCHOR_BOTTOM = "bottom";

    private Property() {
    }
}
