package com.midaza.gl.texture;

import com.midaza.gl.task.TaskCallback;

import java.util.concurrent.CountDownLatch;

/**
 * 纹理缓存, also the scheduler of the texture loading tasks (its implementation here is a stand-in,
 * see DefaultTextureCache).
 */
public interface TextureCache {

    /**
     * Runs the task; its result is delivered once the latches are open.
     *
     * @param tag what cancel(tag) matches
     */
    <T> void schedule(TaskCallback<T> task, Object tag, CountDownLatch... latches);

    void cancel(Object tag);

    void clear();

    void recycle();
}
