/*
 * Loads bitmaps through Glide and serves text bitmaps from a BitmapCache, reporting each result
 * through an IBitmapLoader callback. URL, path and resource loads are posted to the main thread,
 * where Glide requests are started and where their callbacks come back. Text loads run on a
 * private HandlerThread and read only the cache. onPause and onResume gate both paths: Glide
 * requests pause through the RequestManager, and text loads block on a shared lock until resumed.
 * cancelAll drops queued work on both threads and empties the cache, while onDestroy ends the
 * loader thread and releases Glide memory.
 */
package com.midaza.gl.plugin.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.midaza.gl.cache.BitmapCache;
import com.midaza.gl.cache.TextCacheKey;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.glide.transform.TextTransformation;

import java.util.concurrent.atomic.AtomicBoolean;

public class GlideBitmapLoader implements IBitmapLoader {

    /**
     * Bound to the main looper, so the Glide calls posted through runOnMain run on the UI thread
     * whichever thread the caller is on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RequestManager requestManager;

    private final Context context;

    /**
     * Single worker thread for loadWithText: with one looper, text loads run one at a time in
     * posting order, and a load blocked while paused holds up every load behind it.
     */
    private final HandlerThread loaderThread;

    private final Handler loaderHandler;

    private BitmapCache bitmapCache;

    /**
     * Monitor shared by loadWithText, onResume and onDestroy; paused is read and cleared under it,
     * so a notify cannot fall between the check and the wait.
     */
    private final Object lock = new Object();

    private final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Always posts, even from the main thread, so the work runs on a later loop turn and can still
     * be removed by cancelAll or onDestroy before it starts.
     */
    private void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public GlideBitmapLoader(Context context) {
        this.context = context;
        bitmapCache = new BitmapCache(context, 3000);
        requestManager = Glide.with(context);

        loaderThread = new HandlerThread("asyncLoadThread");
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());
    }

    /**
     * Removes only posts that have not run yet; Glide requests already started and a text load
     * already running on the loader thread carry on.
     */
    @Override
    public void cancelAll() {
        mainHandler.removeCallbacksAndMessages(null);
        bitmapCache.evictAll();
        loaderHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void loadIconText(final TextOption textOption, final String url, final boolean drawOnBitmap, final int width, final int height, final CallBack callBack) {

        runOnMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap()
                        .load(url)
                        .apply(RequestOptions.bitmapTransform(new TextTransformation(drawOnBitmap, textOption)))
                        .into(new SimpleTarget<Bitmap>(width, height) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                callBack.onLoadSuccess(bitmap);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable drawable) {
                                callBack.onLoadError(new IllegalArgumentException("Glide load error:" + url));
                            }
                        });
            }
        });
    }

    @Override
    public void loadIconTextFromFile(TextOption textOption, String url, boolean drawOnBitmap, int width, int height, CallBack callBack) {
        loadIconText(textOption, url, drawOnBitmap, width, height, callBack);
    }

    @Override
    public void loadWithPath(final String url, final CallBack callBack) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                callBack.onLoadSuccess(bitmap);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable drawable) {
                                callBack.onLoadError(new IllegalArgumentException("Glide load error:" + url));
                            }
                        });
            }
        });
    }

    @Override
    public void loadWithResource(final int resId, final CallBack callBack) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap()
                        .load(resId)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                callBack.onLoadSuccess(bitmap);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                callBack.onLoadError(new IllegalArgumentException("Glide load error:" + resId));
                            }
                        });
            }
        });
    }

    @Override
    public void loadWithText(final TextOption textOption, final CallBack callBack) {

        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lookup happens before the pause check, so a load that then waits delivers
                // the bitmap it read before pausing.
                Bitmap bitmap = bitmapCache.get(new TextCacheKey(textOption.text, TextCacheKey.KeyType.TEXT, null, textOption));

                // While paused, this thread blocks until onResume, so later text loads queue
                // behind it. The flag is read under the lock that onResume notifies on, so a resume
                // cannot slip in before the wait. Delivery happens on the loader thread, not the
                // main thread.
                synchronized (lock) {
                    if (paused.get()) {
                        try {
                            // Once woken by onResume or onDestroy, the thread goes on to deliver;
                            // an interrupt is only printed, and delivery still happens.
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                callBack.onLoadSuccess(bitmap);
            }
        });
    }

    @Override
    public void loadWithUrl(final String url, final int width, final int height, final CallBack callBack) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap()
                        .apply(RequestOptions.formatOf(DecodeFormat.PREFER_ARGB_8888))
                        .load(url)
                        .into(new SimpleTarget<Bitmap>(width, height) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                callBack.onLoadSuccess(bitmap);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable drawable) {
                                callBack.onLoadError(new IllegalArgumentException("Glide load error:" + url));
                            }
                        });

            }
        });
    }

    @Override
    public void onDestroy() {
        // This must be the last call on the loader, because bitmapCache is null from here on. The
        // loader thread ends and drops the text loads queued on it; one waiting while paused is
        // woken first.
        loaderThread.quit();
        // Clearing paused and notifying under the lock wakes a text load blocked in loadWithText,
        // so the quitting loader thread is not left waiting.
        synchronized (lock) {
            paused.set(false);
            lock.notifyAll();
        }
        bitmapCache = null;
        mainHandler.removeCallbacksAndMessages(null);
        // Glide.get returns the application-wide Glide instance, so this clears Glide's shared
        // memory cache, not only this loader's images.
        Glide.get(context).clearMemory();
        try {
            requestManager.onDestroy();
        } catch (Exception e) {
            //no-op
        }
    }

    @Override
    public void onLowMemory() {
        // Frees Glide's memory cache only; the bitmapCache used by loadWithText is left as it is.
        Glide.get(context).clearMemory();
    }

    @Override
    public void onPause() {
        requestManager.pauseRequests();
        // Set without the lock: a text load already past its check is not stopped, and only loads
        // that read the flag afterwards block.
        paused.compareAndSet(false, true);
    }

    @Override
    public void onResume() {
        requestManager.resumeRequests();
        synchronized (lock) {
            try {
                // Clearing the flag under the lock before notifyAll means a text load that checks
                // later sees false and does not wait.
                paused.compareAndSet(true, false);
                lock.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
