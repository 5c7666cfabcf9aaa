package com.midaza.gl.plugin;

import com.midaza.gl.render.model.Model;

/**
 * 模型加载器, handed in by whoever builds a ModelLayer. Called off the GL thread.
 */
public interface IModelLoader {

    enum FileType {
        OBJ
    }

    /**
     * @return the model, or null when nothing was read
     */
    Model loadModel(FileType fileType, String resPath, String texPath, boolean isAsyncLoadTex);
}
