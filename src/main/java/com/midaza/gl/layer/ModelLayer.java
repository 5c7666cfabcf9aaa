/*
 * Draws 3D models loaded on demand, each through its own ModelRenderer, with one shared shader lit
 * per vertex. loadModel schedules a tagged task on the texture cache, and its background step runs
 * a ModelLoadTask. That task asks the IModelLoader for model data; on success it posts a runnable
 * through the GL context that appends a renderer to models and requests a refresh. draw sets the
 * matrices and light uniforms once, then draws every model in load order. setRenderOption changes
 * options by model id, and release frees the renderers and cancels pending loads by the shared
 * tag.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLContext;
import com.midaza.gl.render.model.Model;
import com.midaza.gl.render.renderer.ModelRenderer;
import com.midaza.gl.shader.ModelProgram;
import com.midaza.gl.task.TaskCallback;
import com.midaza.gl.util.Logger;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.plugin.IModelLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 3D模型图层
 *
 * <pre>
 *     通过图层管理模型的加载。
 * 1.所有的模型加载都通过异步任务去进行模型数据的读取和解析
 * 2.每个模型的渲染都有{@link ModelRenderOption}参数进行
 * </pre>
 */
public class ModelLayer extends BaseLayer {

    /**
     * Only the runnable posted by ModelLoadTask adds to this list; draw, setRenderOption and
     * release read it.
     */
    private ArrayList<ModelRenderer> models = new ArrayList<>();
    public ModelProgram modelProgram;
    /**
     * When null, loadModel logs and refuses to load.
     */
    private IModelLoader modelLoader;

    public ModelLayer(GLContext glContext, IModelLoader iModelLoader) {
        super(glContext, "modelLayer");
        this.modelLoader = iModelLoader;
        {
            StringBuilder vertexShaderSource = new StringBuilder();
            vertexShaderSource.append("uniform mat4 viewMatrix;\n");
            vertexShaderSource.append("uniform mat4 projectionMatrix;\n");
            vertexShaderSource.append("uniform mat4 modelMatrix;\n");
            vertexShaderSource.append("uniform vec3 u_lightPos;\n");
            // u_EyePos drives the specular half vector; draw passes the camera's eye position to
            // setLightUniforms.
            vertexShaderSource.append("uniform vec3 u_EyePos;\n");
            vertexShaderSource.append("attribute vec3 a_Position;\n");
            vertexShaderSource.append("attribute vec3 a_Normal;\n");
            vertexShaderSource.append("attribute vec2 a_TextureCoordinates;\n");
            vertexShaderSource.append("varying vec4 ambient;\n");
            vertexShaderSource.append("varying vec4 diffuse;\n");
            vertexShaderSource.append("varying vec4 specular;\n");
            vertexShaderSource.append("varying vec2 v_TextureCoordinates;\n");
            // Per-vertex lighting: a fixed ambient term, a Lambert diffuse term and a Blinn-Phong
            // specular term from the half vector between light and eye directions. The normal is
            // transformed by mapping position+normal and position through modelMatrix and
            // subtracting, which for an affine matrix equals its upper 3×3 applied to the normal.
            vertexShaderSource.append("void pointLight(                \n" +
                    "  in vec3 normal,               \n" +
                    "  inout vec4 ambient,           \n" +
                    "  inout vec4 diffuse,           \n" +
                    "  inout vec4 specular,          \n" +
                    "  in vec3 lightLocation,        \n" +
                    "  in vec4 lightAmbient,         \n" +
                    "  in vec4 lightDiffuse,         \n" +
                    "  in vec4 lightSpecular)\n" +
                    "  {\n" +
                    "  ambient=lightAmbient;         \n" +
                    "  vec3 normalTarget=a_Position+normal;  \n" +
                    "  vec3 newNormal=(modelMatrix*vec4(normalTarget,1)).xyz-(modelMatrix*vec4(a_Position,1)).xyz;\n" +
                    "  newNormal=normalize(newNormal);\n" +
                    "  vec3 eye= normalize(u_EyePos-(modelMatrix*vec4(a_Position,1)).xyz);\n" +
                    "  vec3 vp= normalize(lightLocation-(modelMatrix*vec4(a_Position,1)).xyz);\n" +
                    "  eye=normalize(eye);\n" +
                    "  vec3 halfVector=normalize(vp+eye);\n" +
                    "  float shininess=50.0;            \n" +
                    "  float nDotViewPosition=max(0.0,dot(newNormal,vp));\n" +
                    "  diffuse=lightDiffuse*nDotViewPosition;                \n" +
                    "  float nDotViewHalfVector=dot(newNormal,halfVector);   \n" +
                    "  float powerFactor=max(0.0,pow(nDotViewHalfVector,shininess));   \n" +
                    "  specular=lightSpecular*powerFactor;\n" +
                    "}\n");
            vertexShaderSource.append("void main()\n");
            vertexShaderSource.append("{\n");
            vertexShaderSource.append("   gl_Position = projectionMatrix*viewMatrix*modelMatrix*vec4(a_Position,1);\n");
            vertexShaderSource.append("   vec4 ambientTemp, diffuseTemp, specularTemp;\n");
            vertexShaderSource.append("   pointLight(normalize(a_Normal),ambientTemp,diffuseTemp,specularTemp,u_lightPos,\n");
            vertexShaderSource.append("                vec4(0.15,0.15,0.15,1.0),\n");
            vertexShaderSource.append("                vec4(1.0,1.0,1.0,1.0),\n");
            // Light colors are constants here: ambient 0.15 grey, diffuse white, specular 0.4
            // grey. With shininess 50, a half-vector dot of 0.9 gives 0.9^50 ≈ 0.005 and so
            // specular ≈ 0.002, so highlights show only near exact alignment.
            vertexShaderSource.append("                vec4(0.4,0.4,0.4,1.0)\n");
            vertexShaderSource.append("             );\n");
            vertexShaderSource.append("   ambient=ambientTemp;\n");
            vertexShaderSource.append("   diffuse=diffuseTemp;\n");
            vertexShaderSource.append("   specular=specularTemp;\n");
            vertexShaderSource.append("   v_TextureCoordinates = a_TextureCoordinates;\n");
            vertexShaderSource.append("}");
            String vertex = vertexShaderSource.toString();
            StringBuilder fragmentShaderSource = new StringBuilder();
            fragmentShaderSource.append("precision mediump float;\n\n");
            fragmentShaderSource.append("uniform sampler2D u_TextureUnit;\n");
            fragmentShaderSource.append("uniform bool u_enableTexture;\n");
            fragmentShaderSource.append("uniform vec3 u_Color;\n\n");
            fragmentShaderSource.append("varying vec4 ambient;\n");
            fragmentShaderSource.append("varying vec4 diffuse;\n");
            fragmentShaderSource.append("varying vec4 specular;\n");
            fragmentShaderSource.append("varying vec2 v_TextureCoordinates;\n\n");
            fragmentShaderSource.append("void main()\n");
            fragmentShaderSource.append("{\n");
            fragmentShaderSource.append("    vec4 finalColor;\n");
            fragmentShaderSource.append("    if(u_enableTexture){\n");
            fragmentShaderSource.append("        finalColor=texture2D(u_TextureUnit, v_TextureCoordinates);\n");
            fragmentShaderSource.append("    }else{\n");
            // Without a texture the base color is u_Color, fully opaque.
            fragmentShaderSource.append("        finalColor = vec4(u_Color,1.0);\n");
            fragmentShaderSource.append("    }\n");
            // The three lighting terms each scale the base color and are summed; a vertex facing
            // away from the light keeps 0.15 of the color plus any specular.
            fragmentShaderSource.append("    gl_FragColor = finalColor*ambient+finalColor*specular+finalColor*diffuse;\n");
            fragmentShaderSource.append("}");
            String frag = fragmentShaderSource.toString();
            this.modelProgram = new ModelProgram(vertex, frag);
        }
    }

    /**
     * 加载模型
     *  @param modelId 模型id
     * @param fileType 文件类型
     * @param resPath 模型路径
     * @param texPath 纹理路径
     * @param isAsyncLoadTex 是否异步加载纹理
     */
    public void loadModel(final int modelId, IModelLoader.FileType fileType, String resPath,String texPath, boolean isAsyncLoadTex, final ModelRenderOption modelRenderOption){
        // A programId of -1 marks a failed shader build; the load is only logged and skipped.
        if(modelProgram.programId==-1){
            Logger.log("modelShaderProgram error.");
            return;
        }
        if(modelLoader==null){
            Logger.log("iModelLoader is null.Could not load modelData!");
            return ;
        }
        // The model is read in the background step via ModelLoadTask.run(), which posts the
        // renderer to the GL thread. release() cancels by the task's tag.
        glContext.getTextureCache().schedule(new TaskCallback<Object>() {

            @Override
            public Object doInBackground() {
                // The load runs synchronously inside the background step; the returned tag reaches
                // onPostExecute, which ignores it.
                ModelLoadTask loadTask = new ModelLoadTask(modelId, fileType, resPath, texPath, modelRenderOption, isAsyncLoadTex, ModelLayer.this);
                loadTask.run();
                return "tag_model_task";
            }

            @Override
            public void onPostExecute(Object result) {
            }
        }, "tag_model_task");
    }

    /**
     * 根据给定的 模型id值设置给定的绘制参数
     *
     * @param modelId 模型id
     * @param modelRenderOption 绘制参数
     * @return 是否找到对应的模型
     */
    public boolean setRenderOption(final int modelId, final ModelRenderOption modelRenderOption){
        boolean isSuccess = false;
        // Every renderer whose index equals modelId is updated, so duplicate ids all change; the
        // result says whether any matched.
        for(ModelRenderer model:models){
            if(model.index ==modelId){
                model.setRenderOption(modelRenderOption);
                isSuccess = true;
            }
        }
        return isSuccess;

    }
    @Override
    protected void draw(GLContext glContext) {
        // With no models loaded, no GL state is touched, not even the program.
        if(models.size()==0){
            return ;
        }

        glContext.enableDepthTest();
        this.modelProgram.use();
        // Only projection and view are set here; no model matrix is passed at this point.
        modelProgram.setMatrices(glContext.getProjection(),glContext.getCamera().getViewMatrix());
        modelProgram.setLightUniforms(glContext,glContext.getCamera().getEyePosition());

        for(ModelRenderer modelRenderer:models){
            modelRenderer.draw(glContext);
        }
    }

    @Override
    public void release() {
        super.release();
        // Continuous rendering is switched off before the renderers are freed.
        this.setContinuousRender(false);
        for(ModelRenderer model:models){
            model.release();
        }
        this.models.clear();
        // Cancellation uses the tag that loadModel's task is scheduled with.
        this.glContext.getTextureCache().cancel("tag_model_task");

    }

    @Override
    public int getLayerType() {
        return 6;
    }
    /**
     * Loads one model off the layer and hands the result back. It holds the layer through a
     * WeakReference and checks get() for null before using it.
     */
    private static class ModelLoadTask implements Runnable{

        final WeakReference<ModelLayer> owner;
        private final int index;
        private final IModelLoader.FileType fileType;
        private final String path;
        private final String texPath;
        private final ModelRenderOption renderOption;
        private final boolean asyncLoadTex;
        ModelLoadTask(final int index,
                      final IModelLoader.FileType fileType,
                      final String path,
                      final String texPath,
                      final ModelRenderOption renderOption,
                      final boolean asyncLoadTex,
                      final ModelLayer layer){
            this.owner = new WeakReference<>(layer);
            this.path = path;
            this.renderOption = renderOption;
            this.fileType = fileType;
            this.texPath = texPath;
            this.index = index;
            this.asyncLoadTex = asyncLoadTex;
        }
        @Override
        public void run() {

            try {
                if(owner.get()!=null){
                    final Model model = owner.get().modelLoader.loadModel(fileType, path, texPath, asyncLoadTex);
                    // A null model ends the task quietly; only loaded data reaches the GL context.
                    if(model !=null){
                        Logger.log("加载模型数据完成 !!!");
                        // The renderer is built in the posted runnable, which checks the owner
                        // again because the layer may have become unreachable since loading.
                        owner.get().glContext.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log("准备加载模型renderer !!!");
                                if(owner.get()!=null){
                                    owner.get().models.add(new ModelRenderer(index,owner.get(),renderOption, model));
                                    Logger.log("加载模型renderer 完成!!!");
                                    // Requests a redraw so the newly added model appears.
                                    owner.get().glContext.refresh();
                                }

                            }
                        });
                    }

                }

            } catch (Exception e) {
                // Any exception from loading or posting is printed and swallowed, leaving models
                // unchanged.
                e.printStackTrace();
            }

        }
    }
}
