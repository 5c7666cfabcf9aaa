package com.midaza.gl.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.midaza.gl.MapEngine;
import com.midaza.gl.util.TextBitmapBuilder;

/**
 * LRU cache of text bitmaps holding up to maxSize of them; get builds the bitmap of a key that is
 * not cached, text size and outline scaled by MapEngine.DEFAULT_TEXT_SCALE.
 */
public class BitmapCache extends LruCache<TextCacheKey, Bitmap> {

    public BitmapCache(Context context, int maxSize) {
        super(maxSize);
    }

    @Override
    protected Bitmap create(TextCacheKey key) {
        TextOption option = key.option;
        TextBitmapBuilder builder = new TextBitmapBuilder(option.text);
        if (option.enableOutLine) {
            builder.enableOutline().outlineColor(option.outLineColor)
                    .outlineWidth(option.outLineWidth * MapEngine.DEFAULT_TEXT_SCALE);
        }
        return builder.textSize(option.textSize * MapEngine.DEFAULT_TEXT_SCALE)
                .textColor(option.textColor)
                .backgroundColor(option.backGroundColor)
                .build();
    }
}
