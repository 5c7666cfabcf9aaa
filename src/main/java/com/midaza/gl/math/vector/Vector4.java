/*
 * Immutable four-float vector; Matrix4x4 multiplies by it through toArray and wraps the product in
 * a new Vector4.
 */
package com.midaza.gl.math.vector;

/**
 * 四维向量 (x, y, z, w).
 */
public class Vector4 {
    private final float x;
    private final float y;
    private final float z;
    private final float w;

    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }

    /**
     * A new array each call, so callers may write into it.
     */
    public float[] toArray() {
        return new float[]{x, y, z, w};
    }
}
