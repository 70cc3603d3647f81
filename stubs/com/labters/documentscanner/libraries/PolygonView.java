/*
 * Stand-in for the document-scanner library, which no registry serves: a view over the picture
 * with four corner points that the user drags. Points are kept in the picture's pixels; the view
 * maps them onto itself as an ImageView's FIT_CENTER shows the picture.
 */
package com.labters.documentscanner.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class PolygonView extends FrameLayout {

    // Keys of the four corners
    public static final int TOP_LEFT = 0;
    public static final int TOP_RIGHT = 1;
    public static final int BOTTOM_LEFT = 2;
    public static final int BOTTOM_RIGHT = 3;

    private final Map<Integer, PointF> points = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pictureWidth;
    private int pictureHeight;
    private Integer dragged;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.rgb(0, 150, 255));
        paint.setStrokeWidth(4);
    }

    // The picture the points lie on, and its four corners as the first points
    public void setPicture(int width, int height) {
        pictureWidth = width;
        pictureHeight = height;
        Map<Integer, PointF> corners = new HashMap<>();
        corners.put(TOP_LEFT, new PointF(0, 0));
        corners.put(TOP_RIGHT, new PointF(width, 0));
        corners.put(BOTTOM_LEFT, new PointF(0, height));
        corners.put(BOTTOM_RIGHT, new PointF(width, height));
        setPoints(corners);
    }

    public void setPoints(Map<Integer, PointF> newPoints) {
        points.clear();
        for (Map.Entry<Integer, PointF> entry : newPoints.entrySet()) {
            points.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        invalidate();
    }

    public Map<Integer, PointF> getPoints() {
        return new HashMap<>(points);
    }

    // Four points in their places: left ones left of right ones, top ones above bottom ones
    public boolean isValidShape(Map<Integer, PointF> shape) {
        if (shape.size() != 4) {
            return false;
        }
        PointF tl = shape.get(TOP_LEFT), tr = shape.get(TOP_RIGHT), bl = shape.get(BOTTOM_LEFT), br = shape.get(BOTTOM_RIGHT);
        return tl != null && tr != null && bl != null && br != null
                && tl.x < tr.x && bl.x < br.x && tl.y < bl.y && tr.y < br.y;
    }

    private float scale() {
        if (pictureWidth == 0 || pictureHeight == 0) {
            return 1;
        }
        return Math.min((float) getWidth() / pictureWidth, (float) getHeight() / pictureHeight);
    }

    private PointF toView(PointF point) {
        float scale = scale();
        return new PointF((getWidth() - pictureWidth * scale) / 2 + point.x * scale,
                (getHeight() - pictureHeight * scale) / 2 + point.y * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.size() != 4) {
            return;
        }
        PointF tl = toView(points.get(TOP_LEFT)), tr = toView(points.get(TOP_RIGHT));
        PointF bl = toView(points.get(BOTTOM_LEFT)), br = toView(points.get(BOTTOM_RIGHT));
        canvas.drawLine(tl.x, tl.y, tr.x, tr.y, paint);
        canvas.drawLine(tr.x, tr.y, br.x, br.y, paint);
        canvas.drawLine(br.x, br.y, bl.x, bl.y, paint);
        canvas.drawLine(bl.x, bl.y, tl.x, tl.y, paint);
        for (PointF corner : new PointF[]{tl, tr, bl, br}) {
            canvas.drawCircle(corner.x, corner.y, 20, paint);
        }
    }

    // A touch takes the nearest corner, and moving drags it within the picture
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points.size() != 4) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float nearest = Float.MAX_VALUE;
                for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
                    PointF corner = toView(entry.getValue());
                    float distance = (float) Math.hypot(corner.x - event.getX(), corner.y - event.getY());
                    if (distance < nearest) {
                        nearest = distance;
                        dragged = entry.getKey();
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    float scale = scale();
                    float x = (event.getX() - (getWidth() - pictureWidth * scale) / 2) / scale;
                    float y = (event.getY() - (getHeight() - pictureHeight * scale) / 2) / scale;
                    points.put(dragged, new PointF(Math.max(0, Math.min(pictureWidth, x)), Math.max(0, Math.min(pictureHeight, y))));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
