/*
 * Draws a horizontal divider under each row of a GridView on top of its normal drawing. onDraw
 * works out the row count from the attached children and the column count, builds a black stroke
 * paint on first use, and draws one line the full view width at the bottom of the first cell of
 * each row.
 */
package com.midaza.dottoolclient.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 带分割线的网格视图
 *
 */
public class LineGridView extends GridView {

    /**
     * Offset in pixels: each divider is drawn this far above the row's bottom edge.
     */
    private int lineWidth = 1;

    public LineGridView(Context context) {
        super(context);
    }

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Paint linePaint;

    private void init() {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.BLACK);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int colnum = getNumColumns();
        int total = getChildCount();
        if (total == 0) {
            return;
        }
        // Ceiling division, so a partial last row still gets a line; 7 children in 3 columns gives
        // 7/3 + 1 = 3 rows.
        int rownum = total % colnum == 0 ? total / colnum : total / colnum + 1;
        init();
        for (int i = 0; i < rownum; i ++) {
            // Index i * colnum is the first cell of row i among the currently attached children,
            // and its bottom edge positions the line.
            View childView = getChildAt(i * colnum);
            int lineTop = childView.getBottom() - lineWidth;
            canvas.drawLine(0, lineTop, getRight(), lineTop, linePaint);
        }
    }
}
