package com.midaza.mapmodule

import android.content.Context

import com.midaza.lib_mapmodule.IBeaconMarkManager
import com.midaza.lib_mapmodule.IMapController
import com.midaza.lib_mapmodule.IMapDataSource
import com.midaza.lib_mapmodule.IMapEngine
import com.midaza.lib_palmapsdk.MidazaBeaconMarkManager
import com.midaza.lib_palmapsdk.MidazaDataSource
import com.midaza.lib_palmapsdk.MidazaEngine
import com.midaza.lib_palmapsdk.MidazaMapController

/**
 * Binds each lib_mapmodule interface to its Midaza implementation, so callers depend only on the
 * interfaces.
 */
object MapModuleFactory {

    fun createNewIMapDataSource(context: Context, appKey: String): IMapDataSource{
        return MidazaDataSource()
    }

    fun createNewIMapController(context: Context): IMapController{
        return MidazaMapController(context)
    }

    /**
     * Builds a new MidazaEngine on every call with no caching; callers needing one shared engine
     * must keep it.
     */
    fun getMapEngine(): IMapEngine {
        return MidazaEngine()
    }

    fun createBeaconMarkManager(context: Context,mapViewController: IMapController): IBeaconMarkManager {
        return MidazaBeaconMarkManager(context,mapViewController)
    }
}
