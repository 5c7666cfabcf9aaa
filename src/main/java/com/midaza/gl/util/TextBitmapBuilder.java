/*
 * Builds a text bitmap in two steps. The setters record options and return the builder for
 * chaining. build then measures the text with a Paint, sizes an ARGB_8888 bitmap from that and
 * fills it with the background colour. It draws the optional background bitmap centred, then the
 * text centred, with the outline stroke first so that the fill lies on top.
 */
package com.midaza.gl.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 文字图片: one line of text, optionally outlined, centred on a bitmap filled with the background
 * colour. With a background bitmap the result is at least that bitmap's size and shows it under
 * the text.
 */
public class TextBitmapBuilder {
    private final String text;
    private float textSize = 24f;
    private int textColor = 0xFF000000;
    private int backgroundColor = 0x00000000;
    private boolean outline = false;
    private int outlineColor = 0xFFFFFFFF;
    private float outlineWidth = 2f;
    private Bitmap background;

    public TextBitmapBuilder(String text) {
        this.text = text;
    }

    public TextBitmapBuilder textSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextBitmapBuilder textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public TextBitmapBuilder backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextBitmapBuilder enableOutline() {
        this.outline = true;
        return this;
    }

    public TextBitmapBuilder outlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        return this;
    }

    public TextBitmapBuilder outlineWidth(float outlineWidth) {
        this.outlineWidth = outlineWidth;
        return this;
    }

    public TextBitmapBuilder background(Bitmap background) {
        this.background = background;
        return this;
    }

    public Bitmap build() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The outline pads each side by outlineWidth. For example, text 100 px wide with the
        // default width 2 gives ceil(100 + 4) = 104.
        float border = outline ? outlineWidth : 0f;
        int width = (int) Math.ceil(paint.measureText(text) + border * 2);
        // Ascent is negative, so descent minus ascent is the full line height. For example, ascent
        // -22.3 and descent 5.9 give ceil(28.2) = 29 without an outline.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + border * 2);
        if (background != null) {
            width = Math.max(width, background.getWidth());
            height = Math.max(height, background.getHeight());
        }
        // The 1-pixel floor keeps createBitmap from rejecting a zero width, which an empty string
        // would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        if (background != null) {
            // The offsets are half the size difference, so a background as large as the bitmap
            // sits at 0,0.
            canvas.drawBitmap(background, (width - background.getWidth()) / 2f, (height - background.getHeight()) / 2f, null);
        }
        // Baseline placed so the text's box is centred vertically.
        float x = width / 2f;
        // With ascent -22, descent 6 and height 28, y = 14 - (-16)/2 = 22. That puts the ascent
        // line at 0 and the descent line at 28.
        float y = height / 2f - (metrics.ascent + metrics.descent) / 2f;
        if (outline) {
            // The stroke pass uses the same centre alignment and baseline as the fill, so the
            // outline lines up with the glyphs.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outlineWidth);
            paint.setColor(outlineColor);
            canvas.drawText(text, x, y, paint);
        }
        // The same Paint is reused, so style and colour must be reset after the outline pass or
        // the text would be drawn as a stroke in the outline colour.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }
}
