package com.midaza.gl.layer;

import com.midaza.gl.GLContext;

/**
 * 图层基类. Stand-in for the GL renderer's layer: keeps the name, the height (scale) and the
 * visibility; release takes the layer off the scene.
 */
public abstract class BaseLayer {
    protected final GLContext glContext;
    protected final String name;
    protected final float scale;
    private boolean visible = true;

    public BaseLayer(GLContext glContext, String name) {
        this(glContext, name, 0);
    }

    public BaseLayer(GLContext glContext, String name, float scale) {
        this.glContext = glContext;
        this.name = name;
        this.scale = scale;
    }

    protected abstract void draw(GLContext glContext);

    public void release() {
        glContext.getScene().removeLayer(this);
    }

    public int getLayerType() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setContinuousRender(boolean continuous) {
        glContext.setContinuousRender(continuous);
    }
}
