package com.midaza.dottoolclient;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

/**
 * The manifest's Application: Tinker's loader runs first (it finds no patch) and then hands the
 * lifecycle to {@link App}.
 */
public class DotToolApplication extends TinkerApplication {

    public DotToolApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.midaza.dottoolclient.App",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
