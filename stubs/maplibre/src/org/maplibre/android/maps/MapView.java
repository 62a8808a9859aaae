/*
 * Stand-in for MapLibre Android (its native renderer does not load here): the map view is a plain
 * View that draws nothing; its size is the map's size. getMapAsync posts its one map on the main
 * looper, as the real view hands it over once the renderer is up.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MapView extends View {
    private final MapLibreMap map = new MapLibreMap(this);

    public MapView(Context context) {
        super(context);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
