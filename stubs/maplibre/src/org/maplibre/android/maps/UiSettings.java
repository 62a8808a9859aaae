/* Stand-in for MapLibre Android (its native renderer does not load here): only the members this app calls. */
package org.maplibre.android.maps;

/**
 * Only stores the settings; MapLibre's UiSettings also shows or hides the compass, logo and
 * attribution and places the attribution by gravity and margins.
 */
public final class UiSettings {
    private boolean tiltGestures = true;
    private boolean rotateGestures = true;
    private boolean compass = true;
    private boolean logo = true;
    private boolean attribution = true;
    private int attributionGravity;
    private int[] attributionMargins = new int[4];

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public boolean isLogoEnabled() {
        return logo;
    }

    public void setLogoEnabled(boolean enabled) {
        logo = enabled;
    }

    public boolean isAttributionEnabled() {
        return attribution;
    }

    public void setAttributionEnabled(boolean enabled) {
        attribution = enabled;
    }

    public void setAttributionGravity(int gravity) {
        attributionGravity = gravity;
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        attributionMargins = new int[] {left, top, right, bottom};
    }
}
