package com.midaza.gl.cache;

/**
 * Key of a text bitmap in BitmapCache. Keys are equal when text, type, icon url and every option
 * field are equal.
 */
public class TextCacheKey {

    public enum KeyType {
        TEXT
    }

    public final TextOption option;
    private final String key;

    public TextCacheKey(String text, KeyType type, String iconUrl, TextOption option) {
        this.option = option;
        this.key = type + "|" + text + "|" + iconUrl + "|" + option;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextCacheKey && key.equals(((TextCacheKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
