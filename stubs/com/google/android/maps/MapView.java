/* Stand-in for the Google Maps v1 API: a map view that draws no tiles, only its overlays and child views, through a Web-Mercator projection of its centre and zoom (not the real library). */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private int centerLatE6;
    private int centerLonE6;
    private int zoom = MIN_ZOOM;
    /** A zoomToSpan asked for before the view has a size; applied once it has one. */
    private int[] pendingSpan;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            double world = worldSize(zoom);
            double x = xOf(in.getLongitudeE6() / 1E6, world) - xOf(centerLonE6 / 1E6, world) + getWidth() / 2.0;
            double y = yOf(in.getLatitudeE6() / 1E6, world) - yOf(centerLatE6 / 1E6, world) + getHeight() / 2.0;
            if (out == null) {
                out = new Point();
            }
            out.set((int) Math.round(x), (int) Math.round(y));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize(zoom);
            double wx = xOf(centerLonE6 / 1E6, world) + x - getWidth() / 2.0;
            double wy = yOf(centerLatE6 / 1E6, world) + y - getHeight() / 2.0;
            double lon = wx / world * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / world))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }
    };

    /**
     * The API key is ignored; the real MapView needs a valid key to load tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    /** The stand-in shows no zoom controls. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** The stand-in draws no tiles, so there is no satellite mode. */
    public void setSatellite(boolean on) {
    }

    void setCenter(GeoPoint point) {
        centerLatE6 = point.getLatitudeE6();
        centerLonE6 = point.getLongitudeE6();
        requestLayout();
        invalidate();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingSpan = new int[] { latSpanE6, lonSpanE6 };
            return;
        }
        pendingSpan = null;
        double lat = centerLatE6 / 1E6;
        double halfLatSpan = Math.abs((double) latSpanE6) / 2E6;
        int fit = MIN_ZOOM;
        for (int z = MAX_ZOOM; z >= MIN_ZOOM; z--) {
            double world = worldSize(z);
            double dx = Math.abs((double) lonSpanE6) / 360E6 * world;
            double dy = Math.abs(yOf(lat - halfLatSpan, world) - yOf(lat + halfLatSpan, world));
            if (dx <= getWidth() && dy <= getHeight()) {
                fit = z;
                break;
            }
        }
        zoom = fit;
        requestLayout();
        invalidate();
    }

    private static double worldSize(int zoom) {
        return 256.0 * (1 << zoom);
    }

    private static double xOf(double lon, double world) {
        return (lon + 180.0) / 360.0 * world;
    }

    private static double yOf(double lat, double world) {
        double s = Math.sin(Math.toRadians(lat));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            zoomToSpan(pendingSpan[0], pendingSpan[1]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** A child with MapView.LayoutParams is placed at its point; any other child at the top left. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
                Point p = projection.toPixels(((LayoutParams) lp).point, null);
                x = p.x;
                y = p.y;
                // Only BOTTOM_CENTER shifts the child; any other alignment leaves the point at the
                // child's top left. The real MapView also honours other gravity values.
                if (((LayoutParams) lp).alignment == LayoutParams.BOTTOM_CENTER) {
                    x -= w / 2;
                    y -= h;
                }
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    /** Overlays are drawn in list order, each with its shadow pass first; child views go on top. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    /** When clickable, a touch that ends here is offered to the overlays, topmost first. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        // Drags never pan the map here, unlike the real MapView; only the lifting touch is used,
        // as a tap.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
            Overlay[] current = overlays.toArray(new Overlay[0]);
            for (int i = current.length - 1; i >= 0; i--) {
                if (current[i].onTap(p, this)) {
                    break;
                }
            }
        }
        return true;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** The child's bottom centre sits on its point. */
        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
