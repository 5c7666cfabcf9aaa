/*
 * Turns the features of one or more merged collections into line renderers and draws them all with
 * one unlit, per-vertex-color shader. The constructor merges the collections, builds renderers
 * from each feature's resolved style, then compiles the program and picks the model transform.
 * When the layer name is "areaLine", features with the same line style are batched into group
 * renderers; any other name gets one renderer per feature. draw hands the shared program to every
 * renderer before drawing it, and release frees the program and every renderer.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLContext;
import com.midaza.gl.config.style.FeatureStyle;
import com.midaza.gl.math.Transform;
import com.midaza.gl.render.renderer.GroupLineRenderer;
import com.midaza.gl.render.renderer.LineRenderer;
import com.midaza.gl.render.renderer.SingleLineRenderer;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 面线图层
 *
 */
public class AreaLineLayer extends BaseLayer {
    private List<LineRenderer> renderers;
    private ShaderProgram program;
    /**
     * Model matrix sent to the shader, set in createProgram to either a z translation or the
     * context's shared model matrix.
     */
    private Transform transform = null;

    public AreaLineLayer(GLContext glContext, String name, FeatureCollection... collections) {
        this(glContext, name, 0, collections);
    }

    /**
     * 构造特征面线图层
     *
     * @param glContext 上下文
     * @param name      图层名称
     * @param altitude  图层高度
     * @param collections     多个特征集合
     */
    public AreaLineLayer(GLContext glContext, String name, float altitude, FeatureCollection... collections) {
        super(glContext, name, altitude);
        this.renderers = new ArrayList<>();
        // The varargs collections are merged into one so that a single pass can style every
        // feature.
        FeatureCollection featureCollection = FeatureCollection.fromMultiFeatureCollection(collections);
        // Renderers are built before the program exists; they only receive it later, in draw,
        // through setProgram.
        buildRenderers(featureCollection);
        createProgram();
    }

    private void buildRenderers(FeatureCollection collection) {
        if (isAreaLine()) {
            // Buckets features by LineStyleKey, so features equal in width, offset and style id
            // end up in one GroupLineRenderer.
            HashMap<LineStyleKey, List<Feature>> collect = new HashMap<>();
            for (Feature feature : collection.getFeatures()) {
                FeatureStyle style = glContext.getStyle().resolve(name, feature);
                if (style == null) {
                    continue;
                }
                if (!style.visible) {
                    continue;
                }
                // Only styles flagged areaLine produce outline renderers; unresolved and invisible
                // styles were already skipped above.
                if (!style.areaLine) {
                    continue;
                }

                Geometry geometry = feature.getGeometry();
                // Null geometries and single points have no line to draw, so they never get a
                // bucket.
                if (geometry == null || geometry instanceof Point) {
                    continue;
                }
                LineStyleKey key = new LineStyleKey(style);
                if (collect.containsKey(key)) {
                    collect.get(key).add(feature);
                } else {
                    ArrayList<Feature> list = new ArrayList<>();
                    list.add(feature);
                    collect.put(key, list);
                }
            }
            // HashMap iteration order is unspecified, so group renderers are appended in no fixed
            // order.
            for (Map.Entry<LineStyleKey, List<Feature>> entry : collect.entrySet()) {
                LineStyleKey key = entry.getKey();
                List<Feature> features = entry.getValue();
                GroupLineRenderer lineRenderer = new GroupLineRenderer(this, key, features);
                renderers.add(lineRenderer);
            }
        } else {
            // Each feature that passes the style checks gets its own renderer, so n such features
            // give n renderers.
            for (Feature feature : collection.getFeatures()) {
                FeatureStyle style = glContext.getStyle().resolve(name, feature);
                if (style == null) {
                    continue;
                }
                if (!style.visible) {
                    continue;
                }
                if (!style.areaLine) {
                    continue;
                }
                LineStyleKey key = new LineStyleKey(style);
                SingleLineRenderer lineRenderer = new SingleLineRenderer(this, key, feature);

                renderers.add(lineRenderer);
            }
        }

    }

    private boolean isAreaLine() {
        // This name test selects between the grouped branch and the per-feature branch of
        // buildRenderers.
        return StringUtils.equal(name, "areaLine");
    }

    private void createProgram() {
        String vertexShader;
        {
            StringBuilder vertexShaderSource = new StringBuilder();
            vertexShaderSource.append("uniform mat4 viewMatrix;\n");
            vertexShaderSource.append("uniform mat4 projectionMatrix;\n");
            vertexShaderSource.append("uniform mat4 modelMatrix;\n");
            vertexShaderSource.append("attribute vec4 a_Position;\n");
            vertexShaderSource.append("attribute vec4 a_Color;\n");
            vertexShaderSource.append("varying vec4 v_Color;\n");
            vertexShaderSource.append("void main()\n");
            vertexShaderSource.append("{\n");
            vertexShaderSource.append("    v_Color = a_Color;\n");
            // The color passes through unlit; the position goes through projection × view × model,
            // with the model matrix being the transform chosen below.
            vertexShaderSource.append("    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n");
            vertexShaderSource.append("}");

            vertexShader = vertexShaderSource.toString();
        }

        String fragmentShader;
        {

            StringBuilder fragmentShaderSource = new StringBuilder();
            fragmentShaderSource.append("precision mediump float; \n");
            fragmentShaderSource.append("varying vec4 v_Color;\n");
            fragmentShaderSource.append("void main()\n");
            fragmentShaderSource.append("{\n");
            fragmentShaderSource.append("    gl_FragColor = v_Color;\n");
            fragmentShaderSource.append("}");

            fragmentShader = fragmentShaderSource.toString();
        }

        program = new ShaderProgram(vertexShader, fragmentShader);
        // A non-zero inherited scale moves the layer along z by that value, e.g. scale 2 gives +2
        // on z; zero reuses the context's model matrix.
        if (scale != 0) {
            transform = new Transform().translate(0, 0, scale);
        } else {
            transform = glContext.getModelMatrix();
        }
    }

    @Override
    protected void draw(GLContext glContext) {
        glContext.enableDepthTest();
        program.use();
        // The matrices are set after use() so that they land on this program's uniforms.
        program.setMatrices(glContext.getProjection(), glContext.getCamera().getViewMatrix(), transform);
        for (LineRenderer renderer : renderers) {
            // The shared program is handed to each renderer on every frame, right before it draws.
            renderer.setProgram(program);
            renderer.draw(glContext);
        }
    }


    @Override
    public void release() {
        super.release();
        program.release();
        for (LineRenderer renderer : renderers) {
            renderer.release();
        }
    }

    @Override
    public int getLayerType() {
        return 4;
    }

    /**
     * Grouping key for line styles: two keys are equal only when width, offset and style id all
     * match, with the floats compared by Float.compare.
     */
    public static class LineStyleKey {
        public final float lineWidth;
        public final float lineOffset;
        public final int styleId;

        public LineStyleKey(FeatureStyle style) {
            this.lineWidth = style.lineWidth;
            this.lineOffset = style.lineOffset;
            this.styleId = style.styleId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof LineStyleKey) {
                LineStyleKey key = (LineStyleKey) o;
                return Float.compare(key.lineWidth, lineWidth) == 0 &&
                        Float.compare(key.lineOffset, lineOffset) == 0 &&
                        styleId == key.styleId;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Because -0.0f == +0.0f, both zeros hash to 0 while equals tells them apart, which
            // keeps equal keys hashing alike. Example: width 0, offset 0, styleId 7 gives
            // 31*(31*0+0)+7 = 7.
            int result = (lineWidth != +0.0f ? Float.floatToIntBits(lineWidth) : 0);
            result = 31 * result + (lineOffset != +0.0f ? Float.floatToIntBits(lineOffset) : 0);
            result = 31 * result + styleId;
            return result;
        }
    }
}
