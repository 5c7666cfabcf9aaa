package com.midaza.gl.data.impl;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client every engine request shares (one connection pool and dispatcher).
 */
public final class HttpClientHolder {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private HttpClientHolder() {
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }
}
