package com.midaza.gl.render.light;

import com.midaza.gl.math.vector.Vector4;

/**
 * Light and material values the feature shader reads (part of the GL renderer stand-in, see
 * RenderState).
 */
public interface LightingConfig {
    Vector4 lightPosition();

    Vector4 ambientLightColor();

    Vector4 ambientMaterial();

    Vector4 diffuseLightColor();

    Vector4 diffuseMaterial();
}
