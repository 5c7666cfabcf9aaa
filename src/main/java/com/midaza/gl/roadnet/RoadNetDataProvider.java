package com.midaza.gl.roadnet;

import android.content.Context;

import com.midaza.gl.data.CallBack;

/**
 * Source of road-net JSON text, delivered through the callback.
 */
public interface RoadNetDataProvider {

    /**
     * 获取导航网数据
     *
     * @param context  上下文
     * @param callBack 回调
     */
    void getRoadNetData(Context context, CallBack<String> callBack);

}
