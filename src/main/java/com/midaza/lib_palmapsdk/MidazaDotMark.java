/*
 * Draws one beacon's detection point as a small filled circle with a white ring, optionally
 * labelled with the beacon's minor number. The marker keeps its own copy of the beacon's world
 * coordinates and exposes them, together with the floor id and the BeaconInfo as tag, through the
 * overlay interfaces. position takes a pixel point in the parent and either moves the view so the
 * circle centre lands on it or hides the view. setState and setShowMinor change what onDraw paints
 * and request a redraw. onMeasure always reserves room for the label.
 */
package com.midaza.lib_palmapsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.lib_mapmodule.IBeaconMarkManager;
import com.midaza.lib_mapmodule.overlayer.IOverLayer;
import com.midaza.model.BeaconInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 普通检测点标注
 */
public class MidazaDotMark extends View implements OverlayCell,IOverLayer {
    private static final int COLOR_SELECT = Color.parseColor("#FF8D36");
    private final static int COLOR_NORMAL = Color.parseColor("#00A854");
    private final static int COLOR_ERROR = Color.parseColor("#ff0000");
    /**
     * Used both as the label's text size in pixels and as the width reserved for each label
     * character in onMeasure.
     */
    private final static int SIZE_TXT = 24;
    private Paint mFillPaint;
    private Paint mCirclePaint;
    private Paint mTxtPaint;
    /**
     * Holds copies of locationX and locationY taken in the constructor or setBeaconInfo, so later
     * edits to those BeaconInfo fields are not seen here until setBeaconInfo runs again.
     */
    private double[] mPosition;
    /**
     * Radius in pixels: the view is twice this tall, and position shifts the view by it so that
     * the circle centre sits on the given point.
     */
    private float mRadius = 15;
    private BeaconInfo beaconInfo;
    private boolean isShowMinor = false;
    private IBeaconMarkManager.State state = IBeaconMarkManager.State.Normal;

    public MidazaDotMark(Context context, BeaconInfo beaconInfo) {
        super(context);
        this.beaconInfo = beaconInfo;
        mPosition = new double[]{beaconInfo.locationX, beaconInfo.locationY};
        mFillPaint = new Paint();
        mFillPaint.setColor(COLOR_NORMAL);
        mFillPaint.setStyle(Paint.Style.FILL);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStrokeWidth(3);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);

        mTxtPaint = new Paint();
        mTxtPaint.setColor(Color.BLACK);
        mTxtPaint.setTextSize(SIZE_TXT);
    }

    @NotNull
    @Override
    public Object tag() {
        return beaconInfo;
    }

    @Override
    public double getWorldX() {
        return mPosition[0];
    }

    @Override
    public double getWorldY() {
        return mPosition[1];
    }

    /**
     * Normal picks the normal colour, Select the select colour, and any other state the error
     * colour; postInvalidate may be called off the UI thread and schedules onDraw with the new
     * fill.
     */
    public void setState(IBeaconMarkManager.State state) {
        this.state = state;
        int color;
        if (this.state == IBeaconMarkManager.State.Normal) {
            color = COLOR_NORMAL;
        } else if (this.state == IBeaconMarkManager.State.Select) {
            color = COLOR_SELECT;
        } else {
            color = COLOR_ERROR;
        }
        mFillPaint.setColor(color);
        //重绘
        postInvalidate();
    }

    public IBeaconMarkManager.State getState() {
        return state;
    }

    public void reSetState() {
        setState(beaconInfo.uploadSuccess ? IBeaconMarkManager.State.Normal : IBeaconMarkManager.State.Normal);
    }

    @Override
    public Coordinate getGeoCoordinate() {
        return new Coordinate(mPosition[0], mPosition[1]);
    }

    @Override
    public void position(double[] coord) {
        // A null point sets GONE, so the marker takes no layout space; otherwise, with the default
        // radius of 15, the point (100, 200) puts the view's top-left corner at (85, 185).
        if (coord == null) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            this.setX((float) coord[0] - mRadius);
            this.setY((float) coord[1] - mRadius);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the circle plus one SIZE_TXT per character of the minor number, e.g. minor
        // 123 gives 30 + 3 * 24 = 102 by 30; a negative minor counts its minus sign as a
        // character.
        int h = (int) (mRadius * 2);
        int w = (int) (mRadius * 2);
        String txt = "" + beaconInfo.minor;
        w += txt.length() * SIZE_TXT;
        setMeasuredDimension(w, h);
    }

    @Override
    public String getFloorId() {
        return beaconInfo.floorId;
    }


    public BeaconInfo getBeaconInfo() {
        return beaconInfo;
    }

    /**
     * Recomputes the stored world position from the new info, so getWorldX, getWorldY and
     * getGeoCoordinate follow it.
     */
    public void setBeaconInfo(BeaconInfo beaconInfo) {
        this.beaconInfo = beaconInfo;
        mPosition = new double[]{beaconInfo.locationX, beaconInfo.locationY};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both circles are centred at (15, 15) with radius 12, leaving a 3 px margin for the 3 px
        // white stroke; the fill is drawn first so the ring lies on top.
        canvas.drawCircle(mRadius, mRadius, mRadius - 3, mFillPaint);
        canvas.drawCircle(mRadius, mRadius, mRadius - 3, mCirclePaint);
        if (isShowMinor) {
            // With the default radius, y = (30 - 24) / 2 = 3, so the baseline is at 27 and the
            // text starts at x = 31, just right of the circle in the space onMeasure reserved.
            int y = (int) ((mRadius * 2 - SIZE_TXT) / 2);
            canvas.drawText("" + beaconInfo.minor, mRadius * 2 + 1, mRadius * 2 - y, mTxtPaint);
        }

    }

    public boolean getShowMinor() {
        return isShowMinor;
    }

    /**
     * Only toggles drawing; the measured width already includes the label space either way.
     */
    public void setShowMinor(boolean showMinor) {
        isShowMinor = showMinor;
        postInvalidate();
    }


    @Override
    public boolean equals(Object obj) {
        // Two markers are equal when their BeaconInfo objects are equal, that is when they share
        // uuid, major and minor, whatever their positions.
        return (obj instanceof MidazaDotMark) && (this.getBeaconInfo().equals(((MidazaDotMark) obj).getBeaconInfo()));
    }
}
