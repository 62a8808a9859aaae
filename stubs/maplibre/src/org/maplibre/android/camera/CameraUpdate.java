/* Stand-in for MapLibre Android (its native renderer does not load here): a camera change. */
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
