/*
 * Contract for starting a map engine from an application context and a license file path.
 */
package com.midaza.lib_mapmodule;

import android.content.Context;

public interface IMapEngine {
     void startWithLicense(Context applicationContext, String licensePath);

}
