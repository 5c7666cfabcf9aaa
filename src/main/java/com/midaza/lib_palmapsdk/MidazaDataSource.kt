/*
 * Adapts the engine's IDataSource to IMapDataSource, treating the map id as a building id when
 * requesting floors.
 */
package com.midaza.lib_palmapsdk

import com.midaza.gl.MapEngine
import com.midaza.gl.data.CallBack
import com.midaza.gl.data.IDataSource
import com.midaza.gl.data.model.FloorDataModel
import com.midaza.lib_mapmodule.IMapDataSource

class MidazaDataSource : IMapDataSource {

    /**
     * This comes from the static MapEngine, so the engine must already be started.
     */
    private val dataSource: IDataSource = MapEngine.createDataSource()

    override fun requestMapData(mapId: String?, callBack: () -> Unit, error: (Throwable) -> Unit) {
        // A null id is reported at once through the error callback, and no request is made.
        if (mapId == null) {
            error(NullPointerException("building id is null ."))
            return
        }
        dataSource.requestFloorWithBuilding(mapId, object : CallBack<List<FloorDataModel>> {
            override fun onResponse(data: List<FloorDataModel>?) {
                // The floor list is discarded, so the callback only signals completion.
                callBack.invoke()
            }

            override fun onFailure(exception: Exception?) {
                error.invoke(exception!!)
            }
        })
    }

    /**
     * The id is ignored here, and the whole engine cache is cleared.
     */
    override fun deleteCache(mapId: String?) {
        dataSource.clearCache()
    }

    override fun checkCache(mapId: String?): Boolean {
        // A null id reports no cache without asking the engine.
        return mapId != null && dataSource.hasCache(mapId)
    }

    override fun destroy() {
        // Cancels the engine's outstanding requests.
        dataSource.cancelAll()
    }
}
