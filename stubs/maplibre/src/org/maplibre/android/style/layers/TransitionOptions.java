/* Stand-in for MapLibre Android (its native renderer does not load here): only the members this app calls. */
package org.maplibre.android.style.layers;

public class TransitionOptions {
    private final long duration;
    private final long delay;

    public TransitionOptions(long duration, long delay) {
        this.duration = duration;
        this.delay = delay;
    }
}
