package com.midaza.gl.widget;

/**
 * 比例尺
 */
public interface IScaleView {
    /**
     * Metres one screen pixel spans at the map's centre.
     */
    void setMetersPerPixel(double metersPerPixel);
}
