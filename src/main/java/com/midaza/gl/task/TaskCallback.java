package com.midaza.gl.task;

/**
 * 异步任务回调: doInBackground produces the result handed to onPostExecute.
 */
public interface TaskCallback<T> {
    T doInBackground();

    void onPostExecute(T result);
}
