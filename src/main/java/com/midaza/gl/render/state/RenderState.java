/*
 * Serves fixed lighting values through the LightingConfig getters. Each getter returns the same
 * Vector4 that was created once for this RenderState.
 */
package com.midaza.gl.render.state;

import com.midaza.gl.math.vector.Vector4;
import com.midaza.gl.render.light.LightingConfig;

/**
 * Stand-in for the GL renderer's render state: fixed lighting, light straight above the map.
 */
public class RenderState implements LightingConfig {
    /**
     * A w of 0 is the homogeneous form of a direction rather than a point, so the light comes
     * along the +z axis.
     */
    private final Vector4 lightPosition = new Vector4(0f, 0f, 1f, 0f);
    /**
     * The ambient grey of 0.6 and the diffuse grey of 0.4 add up to 1.0 per colour channel.
     */
    private final Vector4 ambientLightColor = new Vector4(0.6f, 0.6f, 0.6f, 1f);
    private final Vector4 ambientMaterial = new Vector4(1f, 1f, 1f, 1f);
    private final Vector4 diffuseLightColor = new Vector4(0.4f, 0.4f, 0.4f, 1f);
    private final Vector4 diffuseMaterial = new Vector4(1f, 1f, 1f, 1f);

    /**
     * Each getter hands back the field itself, not a copy.
     */
    @Override
    public Vector4 lightPosition() {
        return lightPosition;
    }

    @Override
    public Vector4 ambientLightColor() {
        return ambientLightColor;
    }

    @Override
    public Vector4 ambientMaterial() {
        return ambientMaterial;
    }

    @Override
    public Vector4 diffuseLightColor() {
        return diffuseLightColor;
    }

    @Override
    public Vector4 diffuseMaterial() {
        return diffuseMaterial;
    }
}
