/*
 * A floor's id, its optional display name, and its owning map id.
 */
package com.midaza.lib_mapmodule.model

interface IFloorModel {
    val floorId: String

    val floorName: String?

    val mapId: String
}
