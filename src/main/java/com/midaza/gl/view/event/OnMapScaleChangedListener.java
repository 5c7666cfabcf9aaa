package com.midaza.gl.view.event;

public interface OnMapScaleChangedListener {
    /**
     * @param scale the new zoom level
     */
    void onMapScaleChanged(double scale);
}
