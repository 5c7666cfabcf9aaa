/* Stand-in for Bugly's upgrade/hot-fix service (see com.tencent.bugly.Bugly): installs nothing. */
package com.tencent.bugly.beta;

import com.tencent.tinker.loader.app.ApplicationLike;

public final class Beta {

    private Beta() {
    }

    public static void installTinker(ApplicationLike applicationLike) {
    }
}
