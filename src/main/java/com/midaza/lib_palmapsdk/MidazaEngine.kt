package com.midaza.lib_palmapsdk

import android.content.Context

import com.midaza.gl.MapEngine
import com.midaza.lib_mapmodule.IMapEngine

class MidazaEngine : IMapEngine {

    /**
     * Starts the static MapEngine that MidazaDataSource also uses.
     */
    override fun startWithLicense(context: Context?, appKey: String?) {
        MapEngine.start(context, "YOUR_MIDAZA_LICENSE")
    }

}
