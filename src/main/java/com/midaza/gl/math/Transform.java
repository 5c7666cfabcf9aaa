package com.midaza.gl.math;

import android.opengl.Matrix;

/**
 * 4x4 column-major transform (the layout android.opengl.Matrix and GL use). Each operation is
 * applied after the ones already in the matrix, i.e. to the coordinates first, and returns this.
 */
public class Transform {

    protected final float[] values = new float[16];

    public Transform() {
        Matrix.setIdentityM(values, 0);
    }

    public Transform translate(float x, float y, float z) {
        Matrix.translateM(values, 0, x, y, z);
        return this;
    }

    /**
     * @param angle degrees, counter-clockwise about the axis
     */
    public Transform rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(values, 0, angle, x, y, z);
        return this;
    }

    public Transform scale(float x, float y, float z) {
        Matrix.scaleM(values, 0, x, y, z);
        return this;
    }
}
