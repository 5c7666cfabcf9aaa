/*
 * Builds a lit, style-grouped set of renderers for the features of one or more merged collections,
 * and offers lookups and per-id recoloring over them. The constructor compiles an
 * ambient-plus-diffuse shader and groups features by resolved style. It then builds renderers
 * (walls one by one, large style groups in chunks of 3000), sorts them by priority and schedules a
 * load notification through the texture cache. draw binds the program, sets the matrices and light
 * uniforms, then draws each renderer in that priority order. Queries scan the merged collection,
 * while color and visibility calls locate renderers by feature id.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.config.style.FeatureStyle;
import com.midaza.gl.math.Transform;
import com.midaza.gl.render.light.LightingConfig;
import com.midaza.gl.render.listener.LayerListener;
import com.midaza.gl.render.renderer.FeatureRenderer;
import com.midaza.gl.render.renderer.GroupRenderer;
import com.midaza.gl.render.renderer.Renderer;
import com.midaza.gl.render.renderer.RendererFactory;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.task.TaskCallback;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 特征图层
 *
 */
public class FeatureLayer extends BaseLayer {

    /**
     * Compiled once in the constructor and freed by release.
     */
    private ShaderProgram program;
    /**
     * Sorted by Renderer.PRIORITY_COMPARATOR once built; that order is both the draw order and the
     * search order of findRenderer.
     */
    private List<Renderer> renderers;
    /**
     * The merged collection, scanned feature by feature by queryFeatures and findFeatures rather
     * than going through the renderers.
     */
    private FeatureCollection collection;
    private Transform transform = null;
    /**
     * Sized to the renderer count and passed with the load callback to the texture cache;
     * getLoadLatch hands out this same instance.
     */
    private CountDownLatch loadLatch;

    /**
     * setListener replaces null with LayerListener.DEFAULT, so draw-time callbacks always have a
     * target.
     */
    private LayerListener listener = LayerListener.DEFAULT;

    /**
     * 构造特征图层
     *
     * @param glContext 上下文
     * @param name      图层名称
     * @param collections    多个特征集合
     */
    public FeatureLayer(GLContext glContext, String name, FeatureCollection... collections) {
        this(glContext, name, 0, collections);
    }

    /**
     * 构造特征图层
     *
     * @param glContext 上下文
     * @param name      图层名称
     * @param altitude  图层高度
     * @param collections    多个特征集合
     */
    public FeatureLayer(GLContext glContext, String name, float altitude, FeatureCollection... collections) {
        super(glContext, name, altitude);
        // Without a style no feature can be resolved, so construction stops here and program,
        // renderers and collection stay null; the other methods use them.
        if (glContext.getStyle() == null) {
            return;
        }
        String vertexShader;
        {
            StringBuilder vertexShaderSource = new StringBuilder();
            vertexShaderSource.append("uniform mat4 viewMatrix;\n");
            vertexShaderSource.append("uniform mat4 projectionMatrix;\n");
            vertexShaderSource.append("uniform mat4 modelMatrix;\n");
            vertexShaderSource.append("uniform mat4 normalMatrix;\n");

            vertexShaderSource.append("uniform bool u_enableTexture;\n");
            vertexShaderSource.append("uniform float u_Opacity;\n");

            vertexShaderSource.append("attribute vec4 a_Color;\n");
            vertexShaderSource.append("attribute vec4 a_Position;\n");
            vertexShaderSource.append("attribute vec3 a_Normal;\n");
            vertexShaderSource.append("attribute vec2 a_TextureCoordinates;\n");

            vertexShaderSource.append("varying vec4 v_Color;\n");
            vertexShaderSource.append("varying vec3 v_Normal;\n");
            vertexShaderSource.append("varying vec2 v_TextureCoordinates;\n\n");

            vertexShaderSource.append("void main()\n");
            vertexShaderSource.append("{\n");
            // Normals pass through the upper 3×3 of normalMatrix before being interpolated for the
            // fragment stage.
            vertexShaderSource.append("    v_Normal= mat3(normalMatrix)*a_Normal;\n");
            // Only alpha is scaled by u_Opacity, e.g. vertex alpha 1.0 with opacity 0.5 gives 0.5;
            // RGB is untouched.
            vertexShaderSource.append("    v_Color = vec4(a_Color.x,a_Color.y,a_Color.z,a_Color.w * u_Opacity);\n");
            vertexShaderSource.append("    if(u_enableTexture){\n");
            vertexShaderSource.append("        v_TextureCoordinates = a_TextureCoordinates;\n");
            vertexShaderSource.append("    }\n");
            vertexShaderSource.append("    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n");
            vertexShaderSource.append("}");

            vertexShader = vertexShaderSource.toString();
        }

        String fragmentShader;
        {
            StringBuilder fragmentShaderSource = new StringBuilder();
            fragmentShaderSource.append("precision mediump float;\n");
            fragmentShaderSource.append("uniform vec3 u_lightPos;\n");
            fragmentShaderSource.append("uniform vec4 u_ambientLightColor;\n");
            fragmentShaderSource.append("uniform vec4 u_ambientMaterial;\n");
            fragmentShaderSource.append("uniform vec4 u_diffuseLightColor;\n");
            fragmentShaderSource.append("uniform vec4 u_diffuseMaterial;\n");

            fragmentShaderSource.append("uniform bool u_enableTexture;\n");
            fragmentShaderSource.append("uniform sampler2D u_TextureUnit;\n");

            fragmentShaderSource.append("varying vec4 v_Color;\n");
            fragmentShaderSource.append("varying vec3 v_Normal;\n");
            fragmentShaderSource.append("varying vec2 v_TextureCoordinates;\n");
            fragmentShaderSource.append("void main()\n");
            fragmentShaderSource.append("{\n");
            fragmentShaderSource.append("    vec4 ambientColor=v_Color*u_ambientLightColor*u_ambientMaterial;\n");
            fragmentShaderSource.append("    vec3 L=u_lightPos;\n");
            // The light position is normalized and used as one direction toward the light, the
            // same for every fragment.
            fragmentShaderSource.append("    L=normalize(L);\n");
            fragmentShaderSource.append("    vec3 n=normalize(v_Normal);\n");
            // Lambert term clamped at zero, so surfaces facing away get no diffuse share. Example:
            // a dot of 0.5 makes diffuse half of v_Color × light color × material.
            fragmentShaderSource.append("    float diffuseIntensity=max(0.0,dot(L,n));\n");
            fragmentShaderSource.append("    vec4 diffuseColor=v_Color*u_diffuseLightColor*u_diffuseMaterial*diffuseIntensity;\n");
            // The output is ambient plus diffuse, and alpha goes through both sums as well.
            fragmentShaderSource.append("    gl_FragColor=ambientColor+diffuseColor;\n");
            fragmentShaderSource.append("}");

            fragmentShader = fragmentShaderSource.toString();
        }

        program = new ShaderProgram(vertexShader, fragmentShader);

        this.collection = FeatureCollection.fromMultiFeatureCollection(collections);
        renderers = new ArrayList<>();

        buildRenderers(this.collection);

        // One count per renderer built above; a layer with no renderers starts the latch at zero.
        this.loadLatch = new CountDownLatch(renderers.size());

        // A non-zero altitude lifts the layer along z by that amount (altitude 5 means +5 on z).
        // Zero shares the context's model matrix.
        if (altitude != 0) {
            transform = new Transform().translate(0, 0, altitude);
        } else {
            transform = glContext.getModelMatrix();
        }


        // The background step does nothing; onPostExecute reports completion to whichever listener
        // is set at that moment.
        glContext.getTextureCache().schedule(new TaskCallback<Object>() {

            @Override
            public Object doInBackground() {
                return null;
            }

            @Override
            public void onPostExecute(Object o) {
                listener.onLoaded();
            }
        }, null, loadLatch);

    }

    private void buildRenderers(FeatureCollection collection) {
        if (StringUtils.equal("area", name)) {
            // Debug log of the feature count, only for the layer named "area".
            Logger.log("poi数量 :" + collection.getFeatures().size());
        }

        // Walls come back under the null key, and each of them gets its own renderer below.
        HashMap<FeatureStyle, ArrayList<Feature>> classifiedFeatures = groupFeatures(collection);
        for (Map.Entry<FeatureStyle, ArrayList<Feature>> entry : classifiedFeatures.entrySet()) {
            ArrayList<Feature> features = entry.getValue();
            FeatureStyle style = entry.getKey();
            if (style == null) {
                // 墙体要素逐个解析样式并单独创建渲染器
                for (Feature feature : features) {
                    // The style is resolved again for each wall; a null result drops that feature.
                    FeatureStyle featureStyle = glContext.getStyle().resolve(name, feature);
                    if (featureStyle != null) {
                        Renderer renderer = RendererFactory.create(this, featureStyle, feature);
                        renderers.add(renderer);
                    }
                }
            } else {
                // A single feature gets a single-feature renderer; two to 3000 features share one
                // group renderer.
                if (features.size() == 1) {
                    Renderer renderer = RendererFactory.create(this, style, features.get(0));
                    renderers.add(renderer);
                } else if (features.size() <= 3000) {
                    Renderer renderer = RendererFactory.create(this, style, features);
                    renderers.add(renderer);
                } else {
                    // 超过3000个要素时按每组3000个拆分创建渲染器
                    int groupSize = features.size() % 3000 == 0 ?
                            features.size() / 3000 : features.size() / 3000 + 1;
                    for (int i = 0; i < groupSize; i++) {
                        // The last chunk is clipped to the list end, so 7000 features split into
                        // [0,3000), [3000,6000) and [6000,7000); subList returns views backed by
                        // the group's list.
                        int toIndex = (i + 1) * 3000;
                        if (toIndex > features.size()) {
                            toIndex = features.size();
                        }
                        Renderer renderer = RendererFactory.create(this, style, features.subList(i * 3000, toIndex));
                        renderers.add(renderer);
                    }
                }
            }
        }
        // 按绘制优先级排序
        if (renderers.size() > 1) {
            Collections.sort(renderers, Renderer.PRIORITY_COMPARATOR);
        }
    }

    private HashMap<FeatureStyle, ArrayList<Feature>> groupFeatures(FeatureCollection collection) {
        HashMap<FeatureStyle, ArrayList<Feature>> classifiedFeatures = new HashMap<>();
        for (Feature feature : collection.getFeatures()) {
            FeatureStyle style = glContext.getStyle().resolve(name, feature);
            // Unstyled, invisible, point and geometry-less features get no renderer, though
            // queryFeatures and findFeatures still see them.
            if (style == null || !style.visible) {
                continue;
            }
            Geometry geometry = feature.getGeometry();
            if (geometry == null || geometry instanceof Point) {
                continue;
            }

            boolean isNotWall = FeatureFilter.isNotWall(feature);
            // HashMap accepts a null key, so all walls share one null bucket, while other features
            // group by FeatureStyle's own equals and hashCode.
            FeatureStyle key = isNotWall ? style : null;

            ArrayList<Feature> list = classifiedFeatures.get(key);
            if (list == null) {
                list = new ArrayList<>();
                list.add(feature);
                classifiedFeatures.put(key, list);
            } else {
                list.add(feature);
            }
        }
        return classifiedFeatures;
    }

    private void setLightUniforms() {
        LightingConfig renderState = glContext.getRenderState();
        if (renderState != null) {
            // glUniform calls target the program in use, so this must run after program.use();
            // with no lighting config the uniforms are left as they were.
            GLES20.glUniform3fv(program.lightPositionHandle, 1, renderState.lightPosition().toArray(), 0);
            GLES20.glUniform4fv(program.ambientLightColorHandle, 1, renderState.ambientLightColor().toArray(), 0);
            GLES20.glUniform4fv(program.ambientMaterialHandle, 1, renderState.ambientMaterial().toArray(), 0);
            GLES20.glUniform4fv(program.diffuseLightColorHandle, 1, renderState.diffuseLightColor().toArray(), 0);
            GLES20.glUniform4fv(program.diffuseMaterialHandle, 1, renderState.diffuseMaterial().toArray(), 0);
        }
    }

    /**
     * 获取优先级
     *
     * @return 要素样式的优先级
     */
    public int getPriority(Feature feature) {
        FeatureStyle style = glContext.getStyle().resolve(name, feature);
        // The resolved style is dereferenced directly, so a style must exist for the feature.
        return style.priority;
    }

    /**
     * 根据id查找要素
     *
     * @param id 要素id
     * @return 目标要素
     */
    public Feature getFeatureById(String id) {
        // Takes the first feature whose "id" property equals the argument, or null when none
        // matches.
        List<Feature> features = findFeatures("id", id);
        return features.isEmpty() ? null : features.get(0);
    }

    /**
     * 查找包含给定点的所有要素
     *
     * @param mapCoord 要素坐标
     * @return 包含该点的要素列表，按面积排序
     */
    public List<Feature> queryFeatures(Coordinate mapCoord) {
        List<Feature> result = new ArrayList<Feature>();

        // Every feature with a geometry is tested, including those groupFeatures left without a
        // renderer.
        Point mapPoint = MapEngine.GEOMETRY_FACTORY.createPoint(new com.vividsolutions.jts.geom.Coordinate(mapCoord.x, mapCoord.y));
        for (Feature feature : this.collection.getFeatures()) {
            if (feature.getGeometry() != null && feature.getGeometry().contains(mapPoint)) {
                result.add(new Feature(feature));
            }
        }
        Collections.sort(result, Feature.COMPARATOR_AREA);
        return result;
    }

    /**
     * 根据属性查找要素
     *
     * @param key   键
     * @param value 值
     * @return 目标要素列表
     */
    public List<Feature> findFeatures(String key, String value) {
        List<Feature> features = new ArrayList<Feature>();
        for (Feature feature : collection.getFeatures()) {
            // Calling equals on value means value must not be null; a missing property gives null
            // and simply fails the match.
            if (value.equals(feature.getProperties().get(key))) {
                features.add(new Feature(feature));
            }
        }

        return features;
    }

    /**
     * 设置监听器
     *
     * @param listener 监听器
     */
    public void setListener(LayerListener listener) {
        this.listener = listener != null ? listener : LayerListener.DEFAULT;
    }

    /**
     * 设置给定id数组内属性id值的颜色
     *
     * @param color          颜色
     * @param propertiesIds 属性id数组
     * @return true if view can be redraw
     */
    public boolean setColorForIds(final int color, String[] propertiesIds) {
        for (Renderer renderer : renderers) {
            if (renderer instanceof FeatureRenderer) {
                FeatureRenderer frenderer = (FeatureRenderer) renderer;
                for (String id : propertiesIds) {
                    // A single renderer takes the color at the first id that matches; group
                    // renderers check the whole array themselves.
                    if (StringUtils.equal(frenderer.getFeature().getId(), id)) {
                        frenderer.setColor(color);
                        break;
                    }
                }
            }
            if (renderer instanceof GroupRenderer) {
                ((GroupRenderer) renderer).setColorForIds(color, propertiesIds);
            }
        }
        // Returns true whether or not any renderer matched.
        return true;
    }


    /**
     * 设置给定id属性值的颜色
     *
     * @param id    属性值id
     * @param color 颜色
     * @return true if view can be redraw
     */
    public boolean setColor(@NonNull String id, @ColorInt int color) {
        // findRenderer yields null for empty or unmatched ids, and both cases return false.
        Renderer renderer = findRenderer(id);
        if (renderer != null) {
            if (renderer instanceof FeatureRenderer) {
                FeatureRenderer featureRenderer = (FeatureRenderer) renderer;
                featureRenderer.setColor(color);
            }
            if (renderer instanceof GroupRenderer) {
                GroupRenderer groupRenderer = (GroupRenderer) renderer;
                groupRenderer.setColor(id, color);
            }
            // Returns true once a renderer is found, even if it is neither a single nor a group
            // renderer.
            return true;
        }
        return false;
    }

    /**
     * 设置多个要素的颜色
     *
     * @param ids    要素唯一标识对应颜色
     * @return true if view can be redraw
     */
    public boolean setColors(final HashMap<String, Integer> ids) {
        boolean flag = false;
        for (Renderer renderer : renderers) {
            // A map entry whose value is null counts as absent, so that renderer is skipped.
            if ((renderer instanceof FeatureRenderer) && (ids.get(((FeatureRenderer) renderer).getFeature().getId()) != null)) {
                ((FeatureRenderer) renderer).setColor(ids.get(((FeatureRenderer) renderer).getFeature().getId()));
                flag = true;
            }
            if (renderer instanceof GroupRenderer) {
                GroupRenderer groupRenderer = (GroupRenderer) renderer;
                if (groupRenderer.setColors(ids)) {
                    flag = true;
                }
            }
        }
        // Returns true only if a single renderer took a color or a group reported a change.
        return flag;
    }

    @Override
    protected void draw(GLContext glContext) {
        glContext.enableDepthTest();
        program.use();
        // Matrices and then light uniforms go to the program made current by use(), so this order
        // must hold.
        program.setMatrices(glContext.getProjection(), glContext.getCamera().getViewMatrix(), transform);
        setLightUniforms();
        for (Renderer renderer : renderers) {
            renderer.draw(glContext);
        }
    }

    public boolean isVisible(String id) {
        Renderer renderer = findRenderer(id);
        // An empty or unknown id reads as invisible.
        if (renderer == null) {
            return false;
        }
        if (renderer instanceof FeatureRenderer) {
            return ((FeatureRenderer) renderer).isVisible();
        } else if (renderer instanceof GroupRenderer) {
            return ((GroupRenderer) renderer).isVisible(id);
        }
        return false;
    }

    /**
     * An empty id returns null without a search. Single renderers match on their feature id.
     * Groups answer through contains(). The first hit in priority order wins.
     */
    public Renderer findRenderer(@NonNull String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        Renderer result = null;
        for (Renderer renderer : renderers) {
            if (renderer instanceof FeatureRenderer) {
                if (id.equals(((FeatureRenderer) renderer).getFeature().getId())) {
                    result = renderer;
                    break;
                }
            } else if (renderer instanceof GroupRenderer) {
                GroupRenderer group = (GroupRenderer) renderer;
                if (group.contains(id)) {
                    result = group;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void release() {
        super.release();
        for (Renderer renderer : renderers) {
            renderer.release();
        }
        // Cleared after each renderer is released, so later lookups find no freed renderers.
        renderers.clear();
        program.release();
    }

    @Override
    public int getLayerType() {
        // Type codes by name: "frame" is 1, "area" is 2, and any other name falls back to
        // BaseLayer.
        if (StringUtils.equal(name, "frame")) {
            return 1;
        }
        if (StringUtils.equal(name, "area")) {
            return 2;
        }
        return super.getLayerType();
    }

    public CountDownLatch getLoadLatch() {
        return loadLatch;
    }

    public boolean update() {
        for (Renderer renderer : renderers) {
            if (renderer instanceof FeatureRenderer) {
                ((FeatureRenderer) renderer).isVisible();
            }
            // Group renderers are asked to update; the method returns true in every case.
            if (renderer instanceof GroupRenderer) {
                ((GroupRenderer) renderer).update();
            }
        }
        return true;
    }
    public ShaderProgram getProgram() {
        return program;
    }

}
