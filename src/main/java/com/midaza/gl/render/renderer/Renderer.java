package com.midaza.gl.render.renderer;

import com.midaza.gl.GLContext;
import com.midaza.gl.config.style.FeatureStyle;
import com.midaza.gl.layer.FeatureLayer;

import java.util.Comparator;

/**
 * Stand-in for the GL feature renderer: keeps the style and the colours set on its features, builds
 * no buffers and draws nothing.
 */
public abstract class Renderer {

    /**
     * Lower priority first, so higher priorities are drawn on top.
     */
    public static final Comparator<Renderer> PRIORITY_COMPARATOR = new Comparator<Renderer>() {
        @Override
        public int compare(Renderer r1, Renderer r2) {
            return Integer.compare(r1.style.priority, r2.style.priority);
        }
    };

    protected final FeatureLayer layer;
    protected final FeatureStyle style;

    protected Renderer(FeatureLayer layer, FeatureStyle style) {
        this.layer = layer;
        this.style = style;
    }

    public void draw(GLContext glContext) {
    }

    public void release() {
    }
}
