package com.midaza.gl.camera;

import com.midaza.gl.GLContext;

/**
 * A change of the camera, applied by MapView.animateCamera.
 */
public interface CameraUpdate {
    void apply(GLContext glContext);
}
