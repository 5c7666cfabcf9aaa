package com.midaza.gl.shader;

import com.midaza.gl.GLContext;
import com.midaza.gl.math.Matrix4x4;
import com.midaza.gl.math.vector.Vector4;

/**
 * Stand-in for the GL model shader program (see ShaderProgram): writes no uniform.
 */
public class ModelProgram extends ShaderProgram {

    public ModelProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public void setMatrices(Matrix4x4 projection, Matrix4x4 view) {
    }

    public void setLightUniforms(GLContext glContext, Vector4 eyePosition) {
    }
}
