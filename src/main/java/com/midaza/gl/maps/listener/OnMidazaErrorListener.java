package com.midaza.gl.maps.listener;

public interface OnMidazaErrorListener {
    /**
     * The floors of the map could not be loaded.
     */
    void onRequestMapDataFailure(Exception exception);
}
