package com.midaza.gl.overlay;

import com.midaza.gl.geometry.Coordinate;

/**
 * 覆盖物: a View that MapView shows over its floor and moves with the camera.
 */
public interface OverlayCell {

    /**
     * World position.
     */
    Coordinate getGeoCoordinate();

    /**
     * Places the view at a screen position {x, y}.
     */
    void position(double[] coord);

    String getFloorId();
}
