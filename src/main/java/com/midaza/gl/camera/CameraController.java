package com.midaza.gl.camera;

import com.midaza.gl.MapEngine;

/**
 * Keeps the camera inside the engine's limits.
 */
public class CameraController {

    /**
     * Clamps to [MINIMUM_ZOOM_LEVEL, MAXIMUM_ZOOM_LEVEL], e.g. 20 gives 12 and 0.1 gives 0.3.
     */
    public double limitZoom(double zoom) {
        return Math.max(MapEngine.MINIMUM_ZOOM_LEVEL, Math.min(MapEngine.MAXIMUM_ZOOM_LEVEL, zoom));
    }
}
