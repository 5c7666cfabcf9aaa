package com.midaza.lib_palmapsdk

import com.midaza.gl.model.Feature
import com.midaza.lib_mapmodule.model.IPoiModel

class MidazaPoiModel(private val feature: Feature) : IPoiModel {
    /**
     * The Feature category is narrowed with toInt to fit the interface's Int.
     */
    override fun getCategory() = feature.category.toInt()

    override fun getId(): String = feature.id

    override fun getFloorId(): String? = feature.floorId

    override fun getStringValue(key: String): String? = feature.getStringProperty(key)

}
