/*
 * Requests map data by nullable map id, reporting completion or failure through callbacks, and
 * manages its cache.
 */
package com.midaza.lib_mapmodule

interface IMapDataSource {

    fun requestMapData(mapId: String?, callBack: () -> Unit, error: (Throwable) -> Unit)

    fun deleteCache(mapId: String?)

    fun checkCache(mapId: String?): Boolean

    fun destroy()
}
