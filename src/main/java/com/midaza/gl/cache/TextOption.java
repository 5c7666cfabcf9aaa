/*
 * Mutable text style with public fields and defaults. Text is size 12 and opaque black on a
 * transparent background, with the outline off but preset to white at width 1.
 */
package com.midaza.gl.cache;

/**
 * 文字样式. toString covers every field, so it can key caches.
 */
public class TextOption {
    public String text;
    public float textSize = 12f;
    public int textColor = 0xFF000000;
    public int backGroundColor = 0x00000000;
    public boolean enableOutLine = false;
    public int outLineColor = 0xFFFFFFFF;
    public float outLineWidth = 1f;

    @Override
    public String toString() {
        // A field left out of this string would let two different styles share one cache key.
        return "TextOption{text=" + text + ", textSize=" + textSize + ", textColor=" + textColor
                + ", backGroundColor=" + backGroundColor + ", enableOutLine=" + enableOutLine
                + ", outLineColor=" + outLineColor + ", outLineWidth=" + outLineWidth + '}';
    }
}
