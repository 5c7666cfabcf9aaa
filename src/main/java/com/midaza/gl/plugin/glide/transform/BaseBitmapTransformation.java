/*
 * Glide transformation base whose subclasses get the application Context and Glide's bitmap pool;
 * the final transform resolves the target size, delegates to the subclass, then wraps the result,
 * while cacheKey alone feeds the disk cache key, equality and hash code.
 */
package com.midaza.gl.plugin.glide.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.Target;

import java.security.MessageDigest;

/**
 * Bitmap transformation whose transform gets the Context. Does what Glide's BitmapTransformation
 * does (whose Context-taking transform is final): the pool comes from Glide, SIZE_ORIGINAL means
 * the bitmap's own size, and an unchanged bitmap keeps its resource. Cache identity is cacheKey().
 */
public abstract class BaseBitmapTransformation implements Transformation<Bitmap> {

    @NonNull
    @Override
    public final Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int outWidth, int outHeight) {
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        Bitmap toTransform = resource.get();
        // Example: with outWidth SIZE_ORIGINAL and a 200x100 bitmap, targetWidth becomes 200; any
        // other value is used as given.
        int targetWidth = outWidth == Target.SIZE_ORIGINAL ? toTransform.getWidth() : outWidth;
        int targetHeight = outHeight == Target.SIZE_ORIGINAL ? toTransform.getHeight() : outHeight;
        Bitmap transformed = transform(context.getApplicationContext(), bitmapPool, toTransform, targetWidth, targetHeight);
        // Returning the same Bitmap keeps the incoming resource; a new bitmap is wrapped in a
        // BitmapResource tied to the pool.
        return toTransform.equals(transformed) ? resource : BitmapResource.obtain(transformed, bitmapPool);
    }

    protected abstract Bitmap transform(@NonNull Context context, @NonNull BitmapPool bitmapPool, @NonNull Bitmap toTransform, int outWidth, int outHeight);

    public abstract String cacheKey();

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(cacheKey().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        // Needs the exact same class plus equal keys, so two subclasses sharing a key are still
        // unequal.
        return o != null && o.getClass() == getClass() && cacheKey().equals(((BaseBitmapTransformation) o).cacheKey());
    }

    @Override
    public int hashCode() {
        return cacheKey().hashCode();
    }
}
