/*
 * Immutable style value whose equals and hashCode cover all eight fields, so two styles built with
 * the same values act as one hash key.
 */
package com.midaza.gl.config.style;

/**
 * 要素样式. Equal styles are equal keys, so FeatureLayer groups their features in one renderer.
 */
public class FeatureStyle {
    public final int styleId;
    public final boolean visible;
    public final int priority;
    public final int color;
    public final int lineColor;
    public final float lineWidth;
    public final float lineOffset;
    /**
     * Whether the outline is drawn by the area line layer.
     */
    public final boolean areaLine;

    public FeatureStyle(int styleId, boolean visible, int priority, int color, int lineColor,
                        float lineWidth, float lineOffset, boolean areaLine) {
        this.styleId = styleId;
        this.visible = visible;
        this.priority = priority;
        this.color = color;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.lineOffset = lineOffset;
        this.areaLine = areaLine;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeatureStyle)) {
            return false;
        }
        FeatureStyle style = (FeatureStyle) o;
        // Floats are compared with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f,
        // matching floatToIntBits in hashCode.
        return styleId == style.styleId && visible == style.visible && priority == style.priority
                && color == style.color && lineColor == style.lineColor
                && Float.compare(lineWidth, style.lineWidth) == 0
                && Float.compare(lineOffset, style.lineOffset) == 0 && areaLine == style.areaLine;
    }

    @Override
    public int hashCode() {
        // Combines every field compared in equals, in the same order, with the multiplier 31, so
        // equal styles always give equal hashes.
        int result = styleId;
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + priority;
        result = 31 * result + color;
        result = 31 * result + lineColor;
        // Uses bit patterns, consistent with Float.compare in equals: -0.0f and 0.0f hash
        // differently, just as they compare unequal.
        result = 31 * result + Float.floatToIntBits(lineWidth);
        result = 31 * result + Float.floatToIntBits(lineOffset);
        result = 31 * result + (areaLine ? 1 : 0);
        return result;
    }
}
