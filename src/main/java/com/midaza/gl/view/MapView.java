/*
 * Shows a floor map in a FrameLayout and turns touch input into changes to the Camera held by a
 * GLContext: drag to pan, pinch to scale and two-finger turn to rotate. Camera changes reported to
 * this view's onCameraChanged rerun requestRender, which shows, hides and places the overlay child
 * views for the current floor, and then notify the outside camera listener. setFloor releases the
 * old layers, fits the camera to the new floor and adds its four layers with the saved visibility.
 * It then reports the scale and the floor change through the main-thread Handler. onPause stops
 * overlay placement until onResume.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.Camera;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.gestures.event.OnSingleTapListener;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.layer.BaseLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.MapViewOption;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnMapScaleChangedListener;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 地图视图. Stand-in for the GL surface view: a plain FrameLayout whose GLContext does the camera
 * and the screen/world conversion; the layers keep their state but no GL frame is drawn. Overlays
 * are child views, shown and placed when on the current floor, again after every camera change.
 */
public class MapView extends FrameLayout implements Camera.Callback {

    /**
     * Handler on the main looper. The context's postRunnable goes through it, so posted work runs
     * on the UI thread, and onDestroy empties it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GLContext glContext;
    private final MapViewOption mapViewOption = new MapViewOption();
    private final List<OverlayCell> overlays = new ArrayList<>();
    private final List<OnFloorChangeListener> floorChangeListeners = new ArrayList<>();
    /**
     * Names of the hidden layers; kept across floor changes.
     */
    private final Set<String> hiddenLayers = new HashSet<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final TextView logo;
    private OnSingleTapListener singleTapListener;
    private OnMapMoveListener mapMoveListener;
    private OnMapScaleChangedListener scaleChangedListener;
    private Camera.Callback cameraChangeListener;
    private String currentFloorId;
    private boolean moving = false;
    private boolean paused = false;
    /**
     * Screen angle of the line between two fingers at the last move, NaN outside a rotation.
     */
    private double lastAngle = Double.NaN;

    public MapView(Context context) {
        super(context);
        // The anonymous GLContext sends posts to the main thread and turns a continuous-render
        // request into a single requestRender of this view.
        glContext = new GLContext(context, MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME)) {
            @Override
            public void postRunnable(Runnable runnable) {
                mainHandler.post(runnable);
            }

            @Override
            public void setContinuousRender(boolean continuous) {
                // No render loop here: a request draws once.
                requestRender();
            }
        };
        glContext.setController(new CameraController());
        // Registers this view as the camera callback, so onCameraChanged below runs when the
        // context reports a change.
        glContext.setCallback(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector only delivers the later scroll and tap events of a gesture when
                // onDown returns true.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (singleTapListener != null) {
                    // The tap is converted from view pixels to world coordinates, and the listener
                    // receives them narrowed to float.
                    Coordinate world = glContext.screenToWorld(e.getX(), e.getY());
                    singleTapListener.onSingleTap(MapView.this, (float) world.x, (float) world.y);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The first scroll of a gesture starts the move; onTouchEvent ends it on up or
                // cancel.
                if (!moving) {
                    moving = true;
                    if (mapMoveListener != null) {
                        mapMoveListener.onMoveBegin();
                    }
                }
                // The point under the finger's last position moves to where the finger is now.
                Coordinate from = glContext.unprojectToPlane(e2.getX() + distanceX, e2.getY() + distanceY);
                Coordinate to = glContext.unprojectToPlane(e2.getX(), e2.getY());
                Camera camera = glContext.getCamera();
                // With no rotation, a finger moving 10 px right gives distanceX = -10, so from
                // lies left of to. The target then shifts left by that world distance and the
                // content appears to follow the finger.
                camera.setTarget(camera.getTargetX() + from.x - to.x, camera.getTargetY() + from.y - to.y);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true even when scaling is off makes the detector restart its span on
                // each event, so ignored movement does not build up into one large factor.
                if (mapViewOption.enableScale) {
                    Camera camera = glContext.getCamera();
                    // The scale is multiplied by the per-event factor, so a scale of 2 with a
                    // factor of 1.1 gives 2.2. The listener gets the value read back from the
                    // camera after setScale.
                    camera.setScale(camera.getScale() * detector.getScaleFactor());
                    if (scaleChangedListener != null) {
                        scaleChangedListener.onMapScaleChanged(camera.getScale());
                    }
                }
                return true;
            }
        });
        // The logo is the first child, so overlay views added later are drawn above it.
        logo = new TextView(context);
        logo.setText("midaza");
        logo.setTextSize(10);
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        glContext.onSurfaceChanged(w, h);
        // Once more now that the context has the new size and bounds.
        glContext.onCameraChanged(glContext.getCamera());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the scale detector first. The method returns true so
        // that this view keeps receiving the rest of the gesture.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2 && mapViewOption.enableRotate) {
            // Angle in degrees of the line from pointer 0 to pointer 1. For example, pointers at
            // (0,0) and (100,100) give 45, and a next move at 40 adds 5 degrees to the rotation.
            double angle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            // The first two-finger move only records the angle, so rotation starts from the second
            // move.
            if (!Double.isNaN(lastAngle)) {
                // Screen angles grow clockwise, camera rotation counter-clockwise.
                Camera camera = glContext.getCamera();
                camera.setRotation(camera.getRotation() + (float) (lastAngle - angle));
            }
            lastAngle = angle;
        } else if (action != MotionEvent.ACTION_MOVE) {
            // Any event other than a move, such as a finger going down or up, clears the baseline
            // so the next two-finger move starts fresh. A move with one or three pointers leaves
            // lastAngle as it is.
            lastAngle = Double.NaN;
        }
        // Ends a move begun in onScroll. moving is reset before the listener is called.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moving) {
            moving = false;
            if (mapMoveListener != null) {
                mapMoveListener.onMoveEnd();
            }
        }
        return true;
    }

    @Override
    public void onCameraChanged(Camera camera) {
        requestRender();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChanged(camera);
        }
    }

    /**
     * Makes the floor current: drops the old floor's layers, centres the camera on the floor with
     * its larger side two normalized units long, builds the floor's layers and tells the scale and
     * floor change listeners on the main thread.
     */
    public void setFloor(FloorDataModel floor) {
        // Each layer on the scene is released before the new floor's layers are added.
        for (BaseLayer layer : glContext.getScene().getLayers()) {
            layer.release();
        }
        currentFloorId = floor.getFloorId();
        FeatureCollection frame = floor.getFeatureCollection("frame");
        FeatureCollection area = floor.getFeatureCollection("area");
        Envelope bounds = new Envelope();
        for (Feature feature : FeatureCollection.fromMultiFeatureCollection(frame, area).getFeatures()) {
            // Only the frame and area collections decide the bounds, and features without a
            // geometry are skipped.
            if (feature.getGeometry() != null) {
                bounds.expandToInclude(feature.getGeometry().getEnvelopeInternal());
            }
        }
        // When no feature has a geometry the envelope stays null. In that case only the origin is
        // reset to 0,0 and the scale keeps its last value.
        if (!bounds.isNull()) {
            // The scale is half the larger side, never below 1. Bounds of 120 by 80 give 60, and a
            // 1 by 1 floor gives 1.
            glContext.setScale((float) Math.max(Math.max(bounds.getWidth(), bounds.getHeight()) / 2.0, 1.0));
            glContext.setOrigin(true, bounds.centre().x, bounds.centre().y);
        } else {
            glContext.setOrigin(true, 0, 0);
        }
        addLayer(new FeatureLayer(glContext, "frame", frame));
        // The area collection feeds three layers (fill, outline and text), and each layer takes
        // its visibility from the saved hidden names.
        addLayer(new FeatureLayer(glContext, "area", area));
        addLayer(new AreaLineLayer(glContext, "areaLine", area));
        addLayer(new FeatureLayer(glContext, "areaText", area));
        // Runs the camera pass once for the new origin and scale.
        glContext.onCameraChanged(glContext.getCamera());
        // The id is captured now, so the post reports this floor even if another setFloor runs
        // before the post does.
        final String floorId = currentFloorId;
        glContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The new floor starts at zoom 1: its scale is told first.
                if (scaleChangedListener != null) {
                    scaleChangedListener.onMapScaleChanged(glContext.getCamera().getScale());
                }
                // The loop runs over a copy, so a listener may add another listener from its
                // callback. Begin and end are called back to back for each listener.
                for (OnFloorChangeListener listener : new ArrayList<>(floorChangeListeners)) {
                    listener.onFloorChangedBegin(floorId);
                    listener.onFloorChangedEnd(floorId);
                }
            }
        });
    }

    private void addLayer(BaseLayer layer) {
        // A layer hidden on one floor stays hidden on the next, because visibility comes from the
        // saved names.
        layer.setVisible(!hiddenLayers.contains(layer.getName()));
        glContext.getScene().addLayer(layer);
    }

    /**
     * The choice is saved first and then applied to every current layer with that name, whether
     * that is several layers or none.
     */
    public void setLayerVisibility(String layerName, boolean visibility) {
        if (visibility) {
            hiddenLayers.remove(layerName);
        } else {
            hiddenLayers.add(layerName);
        }
        for (BaseLayer layer : glContext.getScene().getLayers()) {
            if (StringUtils.equal(layer.getName(), layerName)) {
                layer.setVisible(visibility);
            }
        }
        requestRender();
    }

    /**
     * Places the overlays; nothing while paused.
     */
    public void requestRender() {
        // While paused, the overlays keep their last visibility and position; onResume runs this
        // method again.
        if (paused) {
            return;
        }
        for (OverlayCell cell : overlays) {
            // The cast needs every overlay to be a View, as addOverlay also assumes.
            View view = (View) cell;
            // An overlay shows only when its floor id equals the current one. Before any floor is
            // set, only overlays with a null floor id match.
            if (StringUtils.equal(cell.getFloorId(), currentFloorId)) {
                view.setVisibility(View.VISIBLE);
                Coordinate screen = glContext.worldToScreen(cell.getGeoCoordinate());
                // The position given to the cell is the screen x and y returned by worldToScreen.
                cell.position(new double[]{screen.x, screen.y});
            } else {
                view.setVisibility(View.GONE);
            }
        }
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        requestRender();
    }

    /**
     * Releases the layers and the context, and drops pending posts.
     */
    public void onDestroy() {
        // Layers are released before the context. removeCallbacksAndMessages(null) then drops
        // every pending post, including floor change notices not yet delivered.
        for (BaseLayer layer : glContext.getScene().getLayers()) {
            layer.release();
        }
        glContext.release();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
        // Only the texture cache is cleared; layers and overlays stay as they are.
        glContext.getTextureCache().clear();
    }

    /**
     * @param overlay an OverlayCell that is a View
     */
    public void addOverlay(OverlayCell overlay) {
        overlays.add(overlay);
        // The overlay becomes a child view and is placed at once. It stays GONE unless its floor
        // id matches the current floor.
        addView((View) overlay);
        requestRender();
    }

    public void removeOverlay(OverlayCell overlay) {
        // No requestRender follows, since a removed view needs no placing.
        overlays.remove(overlay);
        removeView((View) overlay);
    }

    public void animateCamera(CameraUpdate update) {
        // The update is applied to the context at once, on the calling thread.
        update.apply(glContext);
    }

    public Coordinate screenCoordinate2WorldCoordinate(float x, float y) {
        return glContext.screenToWorld(x, y);
    }

    public Coordinate worldCoordinate2ScreenCoordinate(Coordinate coordinate) {
        return glContext.worldToScreen(coordinate);
    }

    /**
     * Top-left corner of the logo, in pixels.
     */
    public void setLogoPosition(int x, int y) {
        // setX and setY move the logo inside this FrameLayout by adjusting its translation.
        logo.setX(x);
        logo.setY(y);
    }

    public MapViewOption getMapViewOption() {
        return mapViewOption;
    }

    public String getCurrentFloorId() {
        return currentFloorId;
    }

    /**
     * Called from onSingleTapUp with world coordinates.
     */
    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.singleTapListener = listener;
    }

    /**
     * One listener; a new one replaces the last.
     */
    public void setOnMapMoveListener(OnMapMoveListener listener) {
        this.mapMoveListener = listener;
    }

    /**
     * Called on each pinch step while scaling is enabled, and once after each setFloor.
     */
    public void setOnMapScaleChangedListener(OnMapScaleChangedListener listener) {
        this.scaleChangedListener = listener;
    }

    /**
     * Listeners are told in the order they were added, and none is ever removed, so a listener
     * added twice is told twice.
     */
    public void addOnFloorChangeListener(OnFloorChangeListener listener) {
        floorChangeListeners.add(listener);
    }

    /**
     * Told after the overlays are placed on a camera change.
     */
    public void setOnCameraChangeListener(Camera.Callback listener) {
        this.cameraChangeListener = listener;
    }
}
