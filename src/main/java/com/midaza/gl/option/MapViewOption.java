package com.midaza.gl.option;

/**
 * Which gestures MapView follows.
 */
public class MapViewOption {
    public boolean enableRotate = true;
    public boolean enableScale = true;
}
