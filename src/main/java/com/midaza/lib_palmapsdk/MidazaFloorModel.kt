package com.midaza.lib_palmapsdk

import com.midaza.gl.data.model.FloorDataModel
import com.midaza.lib_mapmodule.model.IFloorModel

/**
 * IFloorModel over an engine floor; the floor's name is its address, e.g. "F1".
 */
class MidazaFloorModel(floor: FloorDataModel, override val mapId: String) : IFloorModel {

    override val floorId: String = floor.floorId

    override val floorName: String? = floor.floorAddress
}
