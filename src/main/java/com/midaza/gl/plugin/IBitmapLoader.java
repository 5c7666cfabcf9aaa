package com.midaza.gl.plugin;

import android.graphics.Bitmap;

import com.midaza.gl.cache.TextOption;

/**
 * 图片加载器: icons from paths, resources and urls, and text drawn into bitmaps.
 */
public interface IBitmapLoader {

    interface CallBack {
        void onLoadSuccess(Bitmap bitmap);

        void onLoadError(Exception exception);
    }

    void loadWithPath(String path, CallBack callBack);

    void loadWithResource(int resId, CallBack callBack);

    void loadWithUrl(String url, int width, int height, CallBack callBack);

    void loadWithText(TextOption textOption, CallBack callBack);

    /**
     * The text is drawn on the loaded icon when drawOnBitmap, else it replaces the icon.
     */
    void loadIconText(TextOption textOption, String url, boolean drawOnBitmap, int width, int height, CallBack callBack);

    void loadIconTextFromFile(TextOption textOption, String path, boolean drawOnBitmap, int width, int height, CallBack callBack);

    void cancelAll();

    void onPause();

    void onResume();

    void onLowMemory();

    void onDestroy();
}
