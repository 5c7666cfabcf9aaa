package com.midaza.gl.math;

import android.opengl.Matrix;

import com.midaza.gl.math.vector.Vector4;

/**
 * 4x4矩阵. A Transform with the products and inverses the camera and the screen conversion need;
 * results are new objects, this matrix is left unchanged.
 */
public class Matrix4x4 extends Transform {

    public Matrix4x4 multiply(Matrix4x4 other) {
        Matrix4x4 result = new Matrix4x4();
        Matrix.multiplyMM(result.values, 0, values, 0, other.values, 0);
        return result;
    }

    public Vector4 multiply(Vector4 vector) {
        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, values, 0, vector.toArray(), 0);
        return new Vector4(result[0], result[1], result[2], result[3]);
    }

    /**
     * A singular matrix gives the identity.
     */
    public Matrix4x4 invert() {
        Matrix4x4 result = new Matrix4x4();
        Matrix.invertM(result.values, 0, values, 0);
        return result;
    }

    public void setIdentity() {
        Matrix.setIdentityM(values, 0);
    }

    /**
     * @param fieldOfView vertical angle in degrees
     * @param aspect      width / height
     */
    public void setPerspective(float fieldOfView, float aspect, float near, float far) {
        Matrix.perspectiveM(values, 0, fieldOfView, aspect, near, far);
    }
}
