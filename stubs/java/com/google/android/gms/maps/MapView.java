// Stand-in for Google Maps' MapView: a plain placeholder view for its one GoogleMap, with no tiles.
// It draws a solid background, the circles, a dot for the camera's target and a dot for each
// marker, placed by a simple linear mapping around the target. A drag pans the camera (unless
// scroll gestures are off) and ends with the camera idle listener; a tap near a marker goes to
// the marker click listener, any other tap to the map click listener with the point under it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
    private static final double METERS_PER_DEGREE = 111320;

    final Handler mainThread = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private boolean panned;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (map.getUiSettings().scrollGesturesEnabled) {
                    map.target = fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy);
                    panned = true;
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
        });
    }

    // The placeholder keeps no state across the host's lifecycle.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mainThread.removeCallbacksAndMessages(null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (panned && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            panned = false;
            map.cameraMoved();
        }
        return true;
    }

    void tap(float x, float y) {
        float reach = 24 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            PointF p = toScreen(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= reach) {
                if (map.markerClickListener != null) {
                    map.markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    // Pixels per degree: the whole world is 256 dp wide at zoom 0 and doubles with each zoom level.
    private float scale() {
        return (float) (256 * Math.pow(2, map.zoom) * getResources().getDisplayMetrics().density / 360);
    }

    private PointF toScreen(LatLng point) {
        float s = scale();
        return new PointF(getWidth() / 2f + (float) (point.longitude - map.target.longitude) * s,
                getHeight() / 2f - (float) (point.latitude - map.target.latitude) * s);
    }

    private LatLng fromScreen(float x, float y) {
        float s = scale();
        double latitude = map.target.latitude - (y - getHeight() / 2f) / s;
        double longitude = map.target.longitude + (x - getWidth() / 2f) / s;
        return new LatLng(Math.max(-90, Math.min(90, latitude)), ((longitude + 180) % 360 + 360) % 360 - 180);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        canvas.drawColor(0xFFE8E4D8);
        for (Circle circle : map.circles) {
            PointF p = toScreen(circle.getCenter());
            float r = (float) (circle.getRadius() / METERS_PER_DEGREE) * scale();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF424242);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 3 * density, paint);
        paint.setColor(0xFFD32F2F);
        for (Marker marker : map.markers) {
            PointF p = toScreen(marker.getPosition());
            canvas.drawCircle(p.x, p.y, 8 * density, paint);
        }
    }
}
