/*
 * Wraps a map Feature as an IPoiModel, reading each value from the feature on every access and
 * converting its category to Int.
 */
package com.midaza.lib_palmapsdk

import com.midaza.gl.model.Feature
import com.midaza.lib_mapmodule.model.IPoiModel

class MidazaPoiModel(private val feature: Feature) : IPoiModel {
    override val category: Int get() = feature.category.toInt()

    override val id: String get() = feature.id

    override val floorId: String? get() = feature.floorId

    override fun getStringValue(key: String): String? = feature.getStringProperty(key)

}
