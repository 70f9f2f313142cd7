// Stand-in for the Baidu Map SDK's MapView (not served by any registry; the real one renders tiles natively): a plain
// view that draws the overlays of its BaiduMap, markers and circles, around the map's centre in Web Mercator, on a
// blank background.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    // The plain view has no render thread to pause or resume.
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEEEBE4);
        // The whole world is 256 * 2^zoom pixels wide.
        double world = 256 * Math.pow(2, map.zoom);
        for (OverlayOptions overlay : map.overlays) {
            if (overlay instanceof CircleOptions) {
                CircleOptions circle = (CircleOptions) overlay;
                PointF p = toScreen(circle.center, world);
                double metresPerPixel = EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(circle.center.latitude)) / world;
                float radius = (float) (circle.radius / metresPerPixel);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.fillColor);
                canvas.drawCircle(p.x, p.y, radius, paint);
                if (circle.stroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(circle.stroke.strokeWidth);
                    paint.setColor(circle.stroke.color);
                    canvas.drawCircle(p.x, p.y, radius, paint);
                }
            } else if (overlay instanceof MarkerOptions) {
                MarkerOptions marker = (MarkerOptions) overlay;
                PointF p = toScreen(marker.position, world);
                // The icon stands on its point, centred horizontally.
                Drawable icon = getContext().getDrawable(marker.icon.resourceId);
                int side = (int) (24 * getResources().getDisplayMetrics().density);
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : side;
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : side;
                icon.setBounds((int) p.x - w / 2, (int) p.y - h, (int) p.x + w / 2, (int) p.y);
                icon.draw(canvas);
            }
        }
    }

    private PointF toScreen(LatLng point, double world) {
        return new PointF(getWidth() / 2f + (float) ((mercatorX(point) - mercatorX(map.target)) * world),
                getHeight() / 2f + (float) ((mercatorY(point) - mercatorY(map.target)) * world));
    }

    private static double mercatorX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double mercatorY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
