package com.midaza.gl.camera;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.math.Matrix4x4;
import com.midaza.gl.math.vector.Vector4;
import com.midaza.gl.render.state.RenderState;

/**
 * 相机. Looks at a target on the z = 0 plane (normalized coordinates), turned by rotation about z
 * and tilted by the skew angle. The eye distance shows one normalized unit on each side of the
 * target across the screen ratio at zoom 1, so with a 50° field of view and ratio 0.5 the eye is
 * 1 / (tan 25° * 0.5) ≈ 4.29 away; zoom 2 halves that.
 */
public class Camera {

    public interface Callback {
        void onCameraChanged(Camera camera);
    }

    private final GLContext glContext;
    private CameraController controller;
    private Callback callback;
    private float screenRatio;
    private double targetX = 0.0;
    private double targetY = 0.0;
    private double zoom = 1.0;
    /**
     * Degrees, counter-clockwise.
     */
    private float rotation = 0.0f;
    private float tilt = MapEngine.MINIMUM_SKEW_ANGLE;
    private final Matrix4x4 viewMatrix = new Matrix4x4();
    private final RenderState renderState = new RenderState();

    public Camera(GLContext glContext, CameraController controller, Callback callback, float screenRatio) {
        this.glContext = glContext;
        this.controller = controller;
        this.callback = callback;
        this.screenRatio = screenRatio;
        updateViewMatrix();
    }

    private void updateViewMatrix() {
        double distance = 1.0 / (Math.tan(Math.toRadians(glContext.getFieldOfView() / 2.0)) * screenRatio * zoom);
        viewMatrix.setIdentity();
        viewMatrix.translate(0, 0, (float) -distance)
                .rotate(-tilt, 1, 0, 0)
                .rotate(rotation, 0, 0, 1)
                .translate((float) -targetX, (float) -targetY, 0);
    }

    /**
     * Recomputes the view matrix and tells the callback.
     */
    private void changed() {
        updateViewMatrix();
        if (callback != null) {
            callback.onCameraChanged(this);
        }
    }

    public Matrix4x4 getViewMatrix() {
        return viewMatrix;
    }

    /**
     * Maps normalized device coordinates to screen pixels, y downward.
     */
    public Matrix4x4 getViewportMatrix() {
        Matrix4x4 viewport = new Matrix4x4();
        viewport.translate(glContext.getWidth() / 2f, glContext.getHeight() / 2f, 0)
                .scale(glContext.getWidth() / 2f, -glContext.getHeight() / 2f, 1);
        return viewport;
    }

    public Vector4 getEyePosition() {
        return viewMatrix.invert().multiply(new Vector4(0, 0, 0, 1));
    }

    /**
     * The zoom level.
     */
    public double getScale() {
        return zoom;
    }

    /**
     * The controller, when there is one, keeps the zoom inside its limits.
     */
    public void setScale(double zoom) {
        this.zoom = controller != null ? controller.limitZoom(zoom) : zoom;
        changed();
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public void setTarget(double x, double y) {
        this.targetX = x;
        this.targetY = y;
        changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation % 360f;
        changed();
    }

    public void setScreenRatio(float screenRatio) {
        this.screenRatio = screenRatio;
        changed();
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    public RenderState getRenderState() {
        return renderState;
    }

    /**
     * No callback is made after release.
     */
    public void release() {
        callback = null;
    }
}
