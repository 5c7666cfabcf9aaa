/*
 * Holds the shared state of a map renderer: a perspective projection, a camera, a scene, a texture
 * cache, and an origin and scale that shrink world coordinates into small normalized ones.
 * onSurfaceChanged must run before any projection work, since it sets the perspective, screen size
 * and the clip depths that updateBounds derives. World to screen goes normalize, camera view,
 * projection, then clip to pixels; screen to world builds a ray from a near and a far clip point,
 * intersects it with z = 0, then undoes the normalization. Subclasses provide postRunnable and
 * setContinuousRender.
 */
package com.midaza.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.midaza.gl.camera.Camera;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.math.Matrix4x4;
import com.midaza.gl.math.vector.Vector4;
import com.midaza.gl.render.Scene;
import com.midaza.gl.render.state.RenderState;
import com.midaza.gl.style.StyleManager;
import com.midaza.gl.texture.TextureCache;
import com.midaza.gl.texture.impl.DefaultTextureCache;
import com.midaza.gl.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GLContext implements Camera.Callback {
    /**
     * Replaced by createCamera, which runs in the constructor, in setOrigin with a reset, and in
     * onSurfaceChanged when no camera exists.
     */
    private Camera camera;
    private Camera.Callback callback = null;
    /**
     * Width over height, halved for landscape surfaces in onSurfaceChanged, and passed to the
     * camera.
     */
    private float screenRatio = 0.5f;
    private CameraController controller = null;
    private Context context;
    private float farPlane = 100.0f;
    private float fieldOfView = 50.0f;
    /**
     * -100 marks that no width has been sent to GL yet.
     */
    private float lineWidth = -100.0f;
    private float nearPlane = 0.1f;
    /**
     * The origin is subtracted from world coordinates before they are divided by scale.
     */
    private double originX = 0.0d;
    private double originY = 0.0d;
    private final Matrix4x4 projectionMatrix = new Matrix4x4();
    private final Matrix4x4 modelMatrix = new Matrix4x4();
    private Scene scene;
    /**
     * World units per normalized unit; with origin x 1000 and scale 60, world x 1120 normalizes to
     * 2.
     */
    private float scale = 60.0f;
    private StyleManager style;
    private TextureCache textureCache = null;
    /**
     * Mirrors the GL depth-test flag, so enable and disable only call GL on a real change.
     */
    private AtomicBoolean depthEnabled = new AtomicBoolean(false);
    /**
     * Projection times camera view, refreshed in onCameraChanged.
     */
    private Matrix4x4 viewMatrix = new Matrix4x4();
    private int width = 0;
    private int height = 0;
    /**
     * Clip-space z and w of the two reference points; they stay zero until updateBounds runs.
     */
    private double farClipZ;
    private double farClipW;
    private double nearClipZ;
    private double nearClipW;

    public GLContext(Context context, StyleManager style) {
        this.context = context;
        this.scene = new Scene();
        this.textureCache = new DefaultTextureCache();
        this.style = style;
        // The controller is still null here; setController forwards it to this camera later.
        createCamera();
    }

    // Projects two reference points on the view axis to get the depth values used for unprojection.
    private void updateBounds() {
        // The near pair comes from eye depth 1 and the far pair from depth 10. They are only valid
        // once the projection is set.
        Vector4 farPoint = new Vector4(0.0f, 0.0f, -10.0f, 1.0f);
        Vector4 nearPoint = new Vector4(0.0f, 0.0f, -1.0f, 1.0f);
        Vector4 projectedNear = this.projectionMatrix.multiply(nearPoint);
        Vector4 projectedFar = this.projectionMatrix.multiply(farPoint);
        this.nearClipZ = projectedNear.getZ();
        this.nearClipW = projectedNear.getW();
        this.farClipW = projectedFar.getW();
        this.farClipZ = projectedFar.getZ();
    }

    private void createCamera() {
        // A new camera takes the current controller and screen ratio and discards the previous
        // camera's state.
        this.camera = new Camera(this, this.controller, this, this.screenRatio);
    }

    private void updateViewMatrix(Camera camera) {
        // Null falls back to this context's own camera.
        if (camera == null) {
            camera = this.camera;
        }
        this.viewMatrix = this.projectionMatrix.multiply(camera.getViewMatrix());
    }

    public void enableDepthTest() {
        // compareAndSet turns repeated calls into no-ops.
        if (this.depthEnabled.compareAndSet(false, true)) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }

    public double toNormalizedX(double x) {
        return (x - getOriginX()) / getScale();
    }

    public Vector4 projectCoordinate(Coordinate coordinate) {
        return projectCoordinateWithScale(coordinate, getScale());
    }

    public Vector4 projectCoordinateWithScale(Coordinate coordinate, float scale) {
        if (coordinate == null) {
            return null;
        }
        // The point lies on the z = 0 plane with w = 1; view then projection yields clip
        // coordinates, and the scale argument lets callers project with a scale other than the
        // current one.
        Vector4 point = new Vector4((float) (coordinate.x - getOriginX()) / scale, (float) (coordinate.y - getOriginY()) / scale, 0.0f, 1.0f);
        return getProjection().multiply(getCamera().getViewMatrix().multiply(point));
    }

    // Intersects the ray through the screen point with the z = 0 plane.
    public Coordinate unprojectToPlane(float x, float y) {
        // Both inverses are recomputed on every call.
        Matrix4x4 inverseView = getCamera().getViewMatrix().invert();
        Matrix4x4 inverseProjection = getProjection().invert();
        double farClipZ = getFarClipZ();
        double farClipW = getFarClipW();
        double nearClipZ = getNearClipZ();
        double nearClipW = getNearClipW();
        // Maps pixel x to clip x in [-w, w] at the far depth: x 0 gives -w, x equal to the width
        // gives +w. Y is flipped because screen y grows downward.
        double farX = x * 2.0 * farClipW / getWidth() - farClipW;
        double farY = (getHeight() - y) * 2.0 * farClipW / getHeight() - farClipW;
        // Undoing projection then view gives a world-space point on the ray; the near point below
        // is built the same way.
        Vector4 farPoint = inverseView.multiply(inverseProjection.multiply(new Vector4((float) farX, (float) farY, (float) farClipZ, (float) farClipW)));
        double nearX = x * 2.0 * nearClipW / getWidth() - nearClipW;
        double nearY = (getHeight() - y) * 2.0 * nearClipW / getHeight() - nearClipW;
        Vector4 nearPoint = inverseView.multiply(inverseProjection.multiply(new Vector4((float) nearX, (float) nearY, (float) nearClipZ, (float) nearClipW)));
        // Moves along the ray from the far point to where z is 0; with far (x 10, z -4) and near
        // (x 2, z 4), x = 4 * 8 / -8 + 10 = 6. A ray parallel to the plane gives a zero
        // denominator.
        double resultX = -farPoint.getZ() * (farPoint.getX() - nearPoint.getX()) / (farPoint.getZ() - nearPoint.getZ()) + farPoint.getX();
        double resultY = -farPoint.getZ() * (farPoint.getY() - nearPoint.getY()) / (farPoint.getZ() - nearPoint.getZ()) + farPoint.getY();
        return new Coordinate(resultX, resultY);
    }

    public Coordinate fromJtsCoordinate(com.vividsolutions.jts.geom.Coordinate coordinate) {
        return new Coordinate(toNormalizedX(coordinate.x), toNormalizedY(coordinate.y));
    }

    public void refresh() {
        // Turns continuous rendering off; what that does is up to the subclass.
        setContinuousRender(false);
    }

    public void setCallback(Camera.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCameraChanged(Camera camera) {
        // The combined matrix is updated before the outside callback hears of the change.
        updateViewMatrix(camera);
        if (this.callback != null) {
            this.callback.onCameraChanged(camera);
        }
    }

    public void setController(CameraController controller) {
        // Stored as well, so a camera built later by createCamera gets the same controller.
        this.controller = controller;
        if (this.camera != null) {
            this.camera.setController(controller);
        }
    }

    public abstract void postRunnable(Runnable runnable);

    public abstract void setContinuousRender(boolean continuous);

    public void setOrigin(boolean resetCamera, double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
        // Only a reset builds a fresh camera; otherwise the current view is kept and only later
        // normalizations change.
        if (resetCamera) {
            createCamera();
        }
    }

    public double toNormalizedY(double y) {
        return (y - getOriginY()) / getScale();
    }

    public Coordinate screenToWorld(float x, float y) {
        Coordinate coordinate = unprojectToPlane(x, y);
        // Undoes normalization by multiplying by scale and adding the origin; z is set to 0.
        return new Coordinate(coordinate.x * getScale() + getOriginX(), coordinate.y * getScale() + getOriginY(), 0.0);
    }

    public Coordinate worldToScreen(Coordinate coordinate) {
        if (coordinate == null) {
            return null;
        }
        Vector4 clip = projectCoordinate(coordinate);
        // Clip to a 0..1 ratio via (x / w + 1) / 2, so clip x 0 lands at the horizontal center; y
        // is flipped for screen space.
        float ratioX = (clip.getX() + clip.getW()) / (clip.getW() * 2.0f);
        float ratioY = 1.0f - ((clip.getY() + clip.getW()) / (clip.getW() * 2.0f));
        return new Coordinate(ratioX * getWidth(), getHeight() * ratioY);
    }

    public void release() {
        if (this.textureCache != null) {
            this.textureCache.clear();
            this.textureCache.recycle();
        }
        if (this.camera != null) {
            this.camera.release();
        }
    }

    public void setLineWidth(float width) {
        // The sentinel makes the first call always reach GL; afterwards GL is called only when the
        // width changes.
        if (this.lineWidth == -100.0f || this.lineWidth != width) {
            this.lineWidth = width;
            GLES20.glLineWidth(this.lineWidth);
        }
    }

    public double getFarClipZ() {
        return this.farClipZ;
    }

    public Coordinate normalizeCoordinate(Coordinate coordinate) {
        // The z value of the input is dropped.
        return new Coordinate(toNormalizedX(coordinate.x), toNormalizedY(coordinate.y));
    }

    public double getFarClipW() {
        return this.farClipW;
    }

    public double getNearClipZ() {
        return this.nearClipZ;
    }

    public double getNearClipW() {
        return this.nearClipW;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public Context getContext() {
        return this.context;
    }

    public Matrix4x4 getProjection() {
        return this.projectionMatrix;
    }

    public Matrix4x4 getModelMatrix() {
        return this.modelMatrix;
    }

    public void resetModelMatrix() {
        this.modelMatrix.setIdentity();
    }

    public Camera getCamera() {
        return this.camera;
    }

    public float getFieldOfView() {
        return this.fieldOfView;
    }

    public float getNearPlane() {
        return this.nearPlane;
    }

    public float getFarPlane() {
        return this.farPlane;
    }

    public double getOriginX() {
        return this.originX;
    }

    public double getOriginY() {
        return this.originY;
    }

    public float getScale() {
        return this.scale;
    }

    public StyleManager getStyle() {
        return this.style;
    }

    public Matrix4x4 getCameraViewport() {
        return this.camera.getViewportMatrix();
    }

    public double getCameraScale() {
        return this.camera.getScale();
    }

    public RenderState getRenderState() {
        return getCamera().getRenderState();
    }

    public Scene getScene() {
        return this.scene;
    }

    public TextureCache getTextureCache() {
        return this.textureCache;
    }

    public void disableDepthTest() {
        if (this.depthEnabled.compareAndSet(true, false)) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
    }

    public void onSurfaceChanged(int width, int height) {
        Logger.debug("GLContext onSurfaceChanged width:" + width);
        Logger.debug("GLContext onSurfaceChanged height:" + height);
        // Perspective uses the true aspect ratio, while the camera gets a possibly halved one.
        float ratio = ((float) width) / ((float) height);
        this.projectionMatrix.setPerspective(this.fieldOfView, ratio, this.nearPlane, this.farPlane);
        // A 1920 by 1080 surface gives 1.78, halved to 0.89; a portrait 1080 by 1920 keeps 0.5625.
        if (ratio > 1.0f) {
            ratio /= 2.0f;
        }
        this.screenRatio = ratio;
        if (this.camera == null) {
            createCamera();
        } else {
            this.camera.setScreenRatio(this.screenRatio);
        }
        resetModelMatrix();
        this.width = width;
        this.height = height;
        // Runs last, because the clip depths depend on the projection set above.
        updateBounds();
    }

    public void setScale(float scale) {
        // Nothing is rebuilt here; later normalizations and denormalizations use the new scale.
        this.scale = scale;
    }
}
