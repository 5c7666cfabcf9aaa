/*
 * Builds CameraUpdate objects. newTarget's update converts its world coordinate to the camera's
 * normalized coordinates through the GLContext when applied, not when created.
 */
package com.midaza.gl.camera;

import com.midaza.gl.GLContext;
import com.midaza.gl.geometry.Coordinate;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * 移动相机中心
     *
     * @param target 世界坐标
     */
    public static CameraUpdate newTarget(final Coordinate target) {
        return new CameraUpdate() {
            @Override
            public void apply(GLContext glContext) {
                glContext.getCamera().setTarget(glContext.toNormalizedX(target.x), glContext.toNormalizedY(target.y));
            }
        };
    }
}
