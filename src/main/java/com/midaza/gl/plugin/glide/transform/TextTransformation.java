/*
 * Glide transformation that swaps a loaded bitmap for one rendered by TextBitmapBuilder from a
 * TextOption, optionally painting the text over the loaded image; with no TextOption the bitmap
 * passes through unchanged.
 */
package com.midaza.gl.plugin.glide.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.util.TextBitmapBuilder;

/**
 * 文字绘制到图片上
 */
public class TextTransformation extends BaseBitmapTransformation {

    private TextOption textOption;

    private boolean drawOnBitmap = false;

    public TextTransformation(boolean drawOnBitmap, TextOption textOption) {
        this.textOption = textOption;
        this.drawOnBitmap = drawOnBitmap;
    }

    @Override
    protected Bitmap transform(@NonNull Context context, @NonNull BitmapPool bitmapPool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = toTransform;
        if (textOption != null) {
            TextBitmapBuilder builder = new TextBitmapBuilder(textOption.text);
            if (textOption.enableOutLine) {
                // Outline width and text size are doubled before building, so an option with
                // textSize 12 is drawn at 24.
                builder.enableOutline().outlineColor(textOption.outLineColor)
                        .outlineWidth(textOption.outLineWidth * 2.0f);
            }
            builder.textSize(textOption.textSize * 2.0f);
            builder.textColor(textOption.textColor);
            builder.backgroundColor(textOption.backGroundColor);

            if (drawOnBitmap) {
                // Without this call, the loaded image is dropped and the result holds only the
                // text on its background colour.
                builder.background(toTransform);
            }
            result = builder.build();
        }
        return result;
    }

    @Override
    public String cacheKey() {
        // Glide uses this key to tell cached transformed results apart; it depends on the string
        // form of TextOption, so options that print alike share a cache entry.
        return "GlideTextTransitionOptions" + drawOnBitmap + textOption;
    }
}
