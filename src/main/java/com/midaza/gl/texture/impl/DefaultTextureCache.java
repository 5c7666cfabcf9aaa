package com.midaza.gl.texture.impl;

import com.midaza.gl.task.TaskCallback;
import com.midaza.gl.texture.TextureCache;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the GL texture cache: holds no textures, and a task runs at once on the caller's
 * thread (there is no GL thread to queue it on), so cancel, clear and recycle find nothing pending.
 * With nothing to upload, the latches (one count per renderer) are opened before the result is
 * delivered.
 */
public class DefaultTextureCache implements TextureCache {

    @Override
    public <T> void schedule(TaskCallback<T> task, Object tag, CountDownLatch... latches) {
        T result = task.doInBackground();
        for (CountDownLatch latch : latches) {
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        }
        task.onPostExecute(result);
    }

    @Override
    public void cancel(Object tag) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void recycle() {
    }
}
