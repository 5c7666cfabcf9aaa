package com.midaza.gl.render.renderer;

import com.midaza.gl.config.style.FeatureStyle;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.model.Feature;

import java.util.List;

/**
 * Builds the stand-in renderers (see Renderer): one for a feature, one for a group.
 */
public final class RendererFactory {

    private RendererFactory() {
    }

    public static Renderer create(FeatureLayer layer, FeatureStyle style, Feature feature) {
        return new FeatureRenderer(layer, style, feature);
    }

    public static Renderer create(FeatureLayer layer, FeatureStyle style, List<Feature> features) {
        return new GroupRenderer(layer, style, features);
    }
}
