/*
 * Result callback with two outcomes: onResponse carries the data, and onFailure carries the
 * exception.
 */
package com.midaza.gl.data;

/**
 * 数据回调
 */
public interface CallBack<T> {
    void onResponse(T data);

    void onFailure(Exception exception);
}
