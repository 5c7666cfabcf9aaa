/*
 * Tests build FeatureLayer and AreaLineLayer directly on a GLContext with the default style. They
 * check how features map to renderers, how lookups by point, property and id answer, and how
 * colours are applied per feature id. The context runs posted runnables at once and ignores
 * render-mode changes, so each layer is fully built when its constructor returns. Every feature is
 * an axis-aligned square made from a JTS Envelope, with an id property and floor F1.
 */
package com.midaza.dottoolclient

import com.midaza.gl.GLContext
import com.midaza.gl.MapEngine
import com.midaza.gl.geometry.Coordinate
import com.midaza.gl.layer.AreaLineLayer
import com.midaza.gl.layer.FeatureLayer
import com.midaza.gl.model.Feature
import com.midaza.gl.model.FeatureCollection
import com.midaza.gl.render.renderer.FeatureRenderer
import com.midaza.gl.render.renderer.GroupLineRenderer
import com.midaza.gl.render.renderer.GroupRenderer
import com.midaza.gl.render.renderer.SingleLineRenderer
import com.vividsolutions.jts.geom.Envelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** FeatureLayer and AreaLineLayer on the default style (assets/style.json, loaded at the app's start). */
@RunWith(RobolectricTestRunner::class)
class FeatureLayerTest {
    /**
     * Running posted work inline keeps everything on the test thread, with no render loop
     * involved.
     */
    private val glContext = object : GLContext(RuntimeEnvironment.getApplication(), MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME)) {
        override fun postRunnable(runnable: Runnable) = runnable.run()
        override fun setContinuousRender(continuous: Boolean) {}
    }

    /**
     * Builds a square with corners (x, y) and (x + size, y + size); extra pairs become properties
     * next to id.
     */
    private fun feature(id: String, x: Double, y: Double, size: Double, vararg properties: Pair<String, String>) =
            Feature(MapEngine.GEOMETRY_FACTORY.toGeometry(Envelope(x, x + size, y, y + size)), mutableMapOf("id" to id, *properties), "F1")

    /**
     * Walls differ from other features only by their name4 property.
     */
    private fun wall(id: String) = feature(id, 0.0, 0.0, 1.0, "name4" to "墙体")

    private fun collection(vararg features: Feature) = FeatureCollection().apply { addFeatures(features.toList()) }

    /**
     * big covers (0, 0)-(10, 10) and contains small at (2, 2)-(4, 4). far lies apart at (50, 50),
     * and both walls cover (0, 0)-(1, 1).
     */
    private val shops = collection(feature("big", 0.0, 0.0, 10.0, "name" to "商场"), feature("small", 2.0, 2.0, 2.0, "name" to "星巴克"),
            feature("far", 50.0, 50.0, 2.0, "name" to "星巴克"), wall("w1"), wall("w2"))

    @Test
    fun wallsGetARendererEachAndOtherFeaturesShareTheirStylesGroup() {
        val layer = FeatureLayer(glContext, "area", shops)
        assertTrue(layer.findRenderer("w1") is FeatureRenderer)
        assertNotSame(layer.findRenderer("w1"), layer.findRenderer("w2"))
        val group = layer.findRenderer("big") as GroupRenderer
        assertSame(group, layer.findRenderer("small"))
        assertSame(group, layer.findRenderer("far"))
        // A lone frame feature also gets its own FeatureRenderer.
        assertTrue(FeatureLayer(glContext, "frame", collection(feature("frame", 0.0, 0.0, 60.0))).findRenderer("frame") is FeatureRenderer)
        assertNull(layer.findRenderer(""))
        // A latch count of zero shows that loading finished inside the constructor.
        assertEquals(0L, layer.loadLatch.count)
    }

    @Test
    fun groupsAreSplitAt3000Features() {
        // 3001 features split into one group of 3000 and a second group that holds s3001.
        val many = collection(*(1..3001).map { feature("s$it", it.toDouble(), 0.0, 1.0) }.toTypedArray())
        val layer = FeatureLayer(glContext, "area", many)
        assertSame(layer.findRenderer("s1"), layer.findRenderer("s3000"))
        assertNotSame(layer.findRenderer("s1"), layer.findRenderer("s3001"))
        assertTrue(layer.findRenderer("s3001") is GroupRenderer)
    }

    @Test
    fun featuresAreFoundByPointLargestLastByPropertyAndById() {
        val layer = FeatureLayer(glContext, "area", shops)
        // Both small and big contain (3, 3); the smaller comes first and the larger last. The
        // walls end at 1, so they are not hit.
        assertEquals(listOf("small", "big"), layer.queryFeatures(Coordinate(3.0, 3.0)).map { it.id })
        assertEquals(listOf("big"), layer.queryFeatures(Coordinate(8.0, 8.0)).map { it.id })
        assertTrue(layer.queryFeatures(Coordinate(30.0, 30.0)).isEmpty())
        val shapeless = Feature(null, mutableMapOf("id" to "shapeless"), "F1")
        // A feature with null geometry is skipped by the point query.
        assertEquals(listOf("big"), FeatureLayer(glContext, "area", collection(shapeless, shops.features[0])).queryFeatures(Coordinate(8.0, 8.0)).map { it.id })
        // Matches come back in the order of the collection.
        assertEquals(listOf("small", "far"), layer.findFeatures("name", "星巴克").map { it.id })
        assertEquals("商场", layer.getFeatureById("big").getStringProperty("name"))
        assertNull(layer.getFeatureById("none"))
        // Editing the returned feature's properties leaves the layer's own copy unchanged.
        layer.getFeatureById("big").properties["name"] = "changed"
        assertEquals("商场", layer.getFeatureById("big").getStringProperty("name"))
    }

    @Test
    fun featuresAreRecolouredByIdAndAnsweredVisiblePerId() {
        val layer = FeatureLayer(glContext, "area", shops)
        val group = layer.findRenderer("big") as GroupRenderer
        // The style's colour for far is kept to check that recolouring big leaves far alone.
        val styleColour = group.getColor("far")
        assertTrue(layer.setColor("big", 0xFF0000FF.toInt()))
        assertEquals(0xFF0000FF.toInt(), group.getColor("big"))
        assertEquals(styleColour, group.getColor("far"))
        // Unknown and empty ids return false.
        assertFalse(layer.setColor("none", 0))
        assertFalse(layer.setColor("", 0))

        // One colour given to several ids reaches both a wall's own renderer and a member of the
        // group.
        layer.setColorForIds(0xFF00FF00.toInt(), arrayOf("w1", "small"))
        assertEquals(0xFF00FF00.toInt(), (layer.findRenderer("w1") as FeatureRenderer).color)
        assertEquals(0xFF00FF00.toInt(), group.getColor("small"))
        // A map of per-id colours returns true here, while a map whose only id is unknown returns
        // false.
        assertTrue(layer.setColors(hashMapOf("w2" to 1, "far" to 2)))
        assertEquals(1 to 2, (layer.findRenderer("w2") as FeatureRenderer).color to group.getColor("far"))
        assertFalse(layer.setColors(hashMapOf("none" to 3)))

        assertTrue(layer.isVisible("small"))
        assertTrue(layer.isVisible("w1"))
        assertFalse(layer.isVisible("none"))
    }

    /**
     * renderers is private, so it is read by reflection.
     */
    private fun lineRenderers(layer: AreaLineLayer) =
            AreaLineLayer::class.java.getDeclaredField("renderers").apply { isAccessible = true }.get(layer) as List<*>

    @Test
    fun areaLinesAreGroupedByLineStyleOnTheAreaLineLayerOnly() {
        // areaLine: walls have an invisible style, the rest share one line style
        assertEquals(listOf(GroupLineRenderer::class.java), lineRenderers(AreaLineLayer(glContext, "areaLine", shops)).map { it!!.javaClass })
        // other layers: one renderer a feature whose style draws area lines (not the walls')
        assertEquals(List(3) { SingleLineRenderer::class.java }, lineRenderers(AreaLineLayer(glContext, "area", shops)).map { it!!.javaClass })
    }
}
