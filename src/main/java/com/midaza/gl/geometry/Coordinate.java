package com.midaza.gl.geometry;

/**
 * 坐标. World (metres), normalized or screen (pixels) depending on where it comes from.
 */
public class Coordinate {
    public double x;
    public double y;
    public double z;

    public Coordinate(double x, double y) {
        this(x, y, 0.0);
    }

    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
