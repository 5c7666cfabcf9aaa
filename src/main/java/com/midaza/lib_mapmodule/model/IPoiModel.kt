/*
 * A point of interest with an id, optional floor, category and keyed string values.
 */
package com.midaza.lib_mapmodule.model

interface IPoiModel {

    val id: String

    val floorId: String?

    val category: Int

    fun getStringValue(key: String): String?
}
