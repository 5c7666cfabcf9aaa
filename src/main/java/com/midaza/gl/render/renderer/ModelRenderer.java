/*
 * Holds one model with its layer, index and render options. setRenderOption replaces the stored
 * option, while draw and release do no work.
 */
package com.midaza.gl.render.renderer;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.render.model.Model;

/**
 * Stand-in for the GL model renderer: keeps the model and its options, draws nothing.
 */
public class ModelRenderer {
    /**
     * Set once by the constructor. It is the only member readable from outside.
     */
    public final int index;
    private final ModelLayer layer;
    private final Model model;
    private ModelRenderOption renderOption;

    public ModelRenderer(int index, ModelLayer layer, ModelRenderOption renderOption, Model model) {
        this.index = index;
        this.layer = layer;
        this.renderOption = renderOption;
        this.model = model;
    }

    /**
     * Replaces the option given to the constructor; nothing is redrawn as a result.
     */
    public void setRenderOption(ModelRenderOption renderOption) {
        this.renderOption = renderOption;
    }

    public void draw(GLContext glContext) {
    }

    public void release() {
    }
}
