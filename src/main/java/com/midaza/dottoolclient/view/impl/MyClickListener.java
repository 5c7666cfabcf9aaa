/*
 * Handles a click by reading a building id string from the clicked view's tag and sending it as
 * the bdid query of a GET request. It then reports through OnResultListener whether the JSON
 * reply's "status" was true. The request runs on a new background thread, so onResult arrives off
 * the main thread. Any IOException or JSONException is reported as false.
 */
package com.midaza.dottoolclient.view.impl;

import android.util.Log;
import android.view.View;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyClickListener implements View.OnClickListener {
    public static final String TAG = MyClickListener.class.getSimpleName();
    private OnResultListener listener;

    public MyClickListener(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a String or the cast throws. A null tag is concatenated into the URL as
        // "bdid=null".
        String bdId = (String) v.getTag();
        //添加入库的对象
        String url = "http://dot-server.example:8066/DotTask/SaveVersion" + "?bdid=" + bdId;

        // A new OkHttpClient is built for every click.
        OkHttpClient okHttpClient = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(url)
                .build();

        final Call call = okHttpClient.newCall(request);

        // call.execute() blocks until the reply arrives, so it runs on its own thread instead of
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    String body = response.body().string();
                    Log.d(TAG,"run: "+body);
                    JSONObject jsonObject = new JSONObject(body);
                    // optBoolean gives false when "status" is missing or cannot be read as a
                    // boolean.
                    boolean isSuccess = jsonObject.optBoolean("status");
                    if (listener != null) {
                        // This runs on the worker thread; any UI work in the listener has to be
                        // posted to the main thread.
                        listener.onResult(isSuccess);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResult(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }


            }
        }).start();

    }

    public interface OnResultListener {
        void onResult(boolean isSuccess);
    }
}
