/*
 * Factory building an IBitmapLoader bound to the given Context.
 */
package com.midaza.gl.plugin;

import android.content.Context;

public interface IBitmapLoaderProvider {
    IBitmapLoader createBitmapLoader(Context context);
}
