/*
 * Draws a scale bar whose label is the metres spanned by the view's full width. setMetersPerPixel
 * stores the value and invalidates the view, and onDraw works the label out from the current
 * width.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.midaza.gl.widget.IScaleView;

import java.util.Locale;

/**
 * 比例尺: a bar across the view's width, labelled with the metres it spans.
 */
public class ScaleView extends View implements IScaleView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, so the bar reads 0.0 m until a value is set.
     */
    private double metersPerPixel = 0;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(3);
        paint.setTextSize(24);
    }

    @Override
    public void setMetersPerPixel(double metersPerPixel) {
        this.metersPerPixel = metersPerPixel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar sits 2 px above the bottom edge, with 10 px ticks at each end and the label 8 px
        // above the bar.
        float bottom = getHeight() - 2;
        canvas.drawLine(1, bottom, getWidth() - 1, bottom, paint);
        canvas.drawLine(1, bottom, 1, bottom - 10, paint);
        canvas.drawLine(getWidth() - 1, bottom, getWidth() - 1, bottom - 10, paint);
        // For example, 0.05 metres per pixel on a 300 px wide view reads 15.0 m. Locale.US keeps
        // the decimal separator a dot.
        canvas.drawText(String.format(Locale.US, "%.1f m", metersPerPixel * getWidth()), 6, bottom - 8, paint);
    }
}
