package com.midaza.gl.maps;

import android.view.View;
import android.widget.TextView;

import com.midaza.gl.camera.Camera;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.IScaleView;

/**
 * 地图UI控制: the compass (turns with the map) and the scale view, both updated on every camera
 * change.
 */
public class MapUIController {
    private final MapView mapView;
    private final TextView compass;
    private IScaleView scaleView;

    MapUIController(MapView mapView, TextView compass) {
        this.mapView = mapView;
        this.compass = compass;
    }

    public void enableCompass(boolean enable) {
        compass.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the scale view set now; the scale view is a View.
     */
    public void enableScaleView(boolean enable) {
        if (scaleView != null) {
            ((View) scaleView).setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    public void setScaleView(IScaleView scaleView) {
        this.scaleView = scaleView;
    }

    /**
     * The scale is measured over 100 pixels from the centre of the map view.
     */
    void update(Camera camera) {
        compass.setRotation(-camera.getRotation());
        if (scaleView != null && mapView.getWidth() > 0) {
            float x = mapView.getWidth() / 2f;
            float y = mapView.getHeight() / 2f;
            Coordinate from = mapView.screenCoordinate2WorldCoordinate(x, y);
            Coordinate to = mapView.screenCoordinate2WorldCoordinate(x + 100, y);
            scaleView.setMetersPerPixel(Math.hypot(to.x - from.x, to.y - from.y) / 100);
        }
    }
}
