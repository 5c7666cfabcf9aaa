/*
 * Stand-in for the Bugly crash-report and upgrade cloud service: it reports nothing and reaches no
 * host; init only keeps the application context that the app reads back.
 */
package com.tencent.bugly;

import android.content.Context;

public final class Bugly {

    public static Context applicationContext;

    private Bugly() {
    }

    public static void init(Context context, String appId, boolean isDebug) {
        applicationContext = context.getApplicationContext();
    }
}
