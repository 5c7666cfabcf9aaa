package com.midaza.gl.gestures.event;

import com.midaza.gl.view.MapView;

public interface OnSingleTapListener {
    /**
     * @param x world x of the tap
     * @param y world y of the tap
     */
    void onSingleTap(MapView mapView, float x, float y);
}
