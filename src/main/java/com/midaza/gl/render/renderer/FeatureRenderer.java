/*
 * Keeps one feature with a mutable colour seeded from its style, while visibility is read from the
 * style on each call.
 */
package com.midaza.gl.render.renderer;

import com.midaza.gl.config.style.FeatureStyle;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.model.Feature;

/**
 * Stand-in renderer of one feature (see Renderer); starts with the style's colour.
 */
public class FeatureRenderer extends Renderer {
    private final Feature feature;
    private int color;

    public FeatureRenderer(FeatureLayer layer, FeatureStyle style, Feature feature) {
        super(layer, style);
        this.feature = feature;
        this.color = style.color;
    }

    public Feature getFeature() {
        return feature;
    }

    public int getColor() {
        return color;
    }

    /**
     * Changes only this renderer's colour; the style's colour stays as it was.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return style.visible;
    }
}
