/*
 * Handed the MapView once ready; Midaza answers at once.
 */
package com.midaza.gl.maps.listener;

import com.midaza.gl.view.MapView;

public interface OnMapReadyListener {
    void onMapReady(MapView mapView);
}
