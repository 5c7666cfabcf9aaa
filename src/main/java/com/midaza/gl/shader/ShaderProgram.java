package com.midaza.gl.shader;

import com.midaza.gl.math.Matrix4x4;
import com.midaza.gl.math.Transform;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the GL shader program: nothing is compiled or bound, no uniform is written. Ids
 * count up from 1 as GL program names do, so no program reads as failed (-1).
 */
public class ShaderProgram {
    private static final AtomicInteger PROGRAM_IDS = new AtomicInteger();

    public final int programId = PROGRAM_IDS.incrementAndGet();
    public int lightPositionHandle;
    public int ambientLightColorHandle;
    public int ambientMaterialHandle;
    public int diffuseLightColorHandle;
    public int diffuseMaterialHandle;

    public ShaderProgram(String vertexShader, String fragmentShader) {
    }

    public void use() {
    }

    public void setMatrices(Matrix4x4 projection, Matrix4x4 view, Transform model) {
    }

    public void release() {
    }
}
