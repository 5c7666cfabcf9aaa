/*
 * Fetches the road-network data for bdId as a raw string over HTTP through the shared OkHttp
 * client, and hands it or a failure to a CallBack. Callbacks run on OkHttp's worker thread. The
 * one exception is an empty id, which fails at once on the caller's thread.
 */
package com.midaza.gl.roadnet;

import android.content.Context;
import android.support.annotation.NonNull;

import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.impl.HttpClientHolder;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.util.StringUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RoadNetDataImpl implements RoadNetDataProvider {


    /**
     * 获取导航网数据请求地址
     */
    public static final String ROAD_NET_URL = "https://path.indoormap.example/path/";

    private String bdId;


    public RoadNetDataImpl(String bdId) {
        this.bdId = bdId;
    }

    private static Request buildRequest(String bdId) {
        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        // Allows a cached response up to 12 hours old, and accepts one that is stale by up to 12
        // more hours before going to the network.
        cacheBuilder.maxAge(12, TimeUnit.HOURS).maxStale(12, TimeUnit.HOURS);
        CacheControl cacheControl = cacheBuilder.build();
        return new Request.Builder()
                .get()
                .url(ROAD_NET_URL + bdId)
                .cacheControl(cacheControl)
                .build();
    }

    @Override
    public void getRoadNetData(Context context, final CallBack<String> callBack) {
        if (StringUtils.isEmpty(bdId)) {
            callBack.onFailure(new IllegalArgumentException("bdId is null."));
            return;
        }

        HttpClientHolder.getClient().newCall(buildRequest(bdId)).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callBack.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Any status other than exactly 200, including other 2xx codes, is treated as a
                // failure; the response is closed here because its body is never read.
                if (response.code() != 200 || response.body() == null) {
                    response.close();
                    callBack.onFailure(DataException.serviceBodyNull());
                    return;
                }
                // string() reads the whole body and closes it, so the success path needs no
                // separate close.
                final String str = response.body().string();
                if (StringUtils.isEmpty(str)) {
                    callBack.onFailure(DataException.dataFormatError());
                    return;
                }
                callBack.onResponse(str);
            }

        });
    }
}
