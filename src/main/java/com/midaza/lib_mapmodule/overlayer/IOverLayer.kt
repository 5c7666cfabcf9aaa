/*
 * An item pinned to world coordinates on one floor, identified by tag().
 */
package com.midaza.lib_mapmodule.overlayer

interface IOverLayer {

    val worldX: Double

    val worldY: Double

    val floorId: String

    fun tag(): Any
}
