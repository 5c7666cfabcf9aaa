package com.midaza.gl.render.renderer;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.shader.ShaderProgram;

/**
 * Stand-in for the GL outline renderer: keeps its line style and the program it is handed, builds
 * no buffers and draws nothing.
 */
public abstract class LineRenderer {
    protected final AreaLineLayer layer;
    protected final AreaLineLayer.LineStyleKey key;
    protected ShaderProgram program;

    protected LineRenderer(AreaLineLayer layer, AreaLineLayer.LineStyleKey key) {
        this.layer = layer;
        this.key = key;
    }

    public void setProgram(ShaderProgram program) {
        this.program = program;
    }

    public void draw(GLContext glContext) {
    }

    public void release() {
    }
}
