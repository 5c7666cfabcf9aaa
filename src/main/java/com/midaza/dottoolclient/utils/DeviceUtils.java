/*
 * Java entry point for converting dp to px; it passes straight through to the Kotlin dip2px
 * extension in lib_palmapsdk.
 */
package com.midaza.dottoolclient.utils;

import android.content.Context;

import com.midaza.lib_palmapsdk.ContextExtKt;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static int dip2px(Context context, float dpValue) {
        return ContextExtKt.dip2px(context, dpValue);
    }
}
