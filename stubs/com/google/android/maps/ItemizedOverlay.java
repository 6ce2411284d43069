/* Stand-in for the Google Maps v1 API: an overlay of tappable marker items (not the real library). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    /** Replaced whole by populate(), which may run on another thread than drawing. */
    private volatile List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads size() and createItem(i) again; the overlay shows only what the last call read. */
    protected final void populate() {
        int n = size();
        List<Item> read = new ArrayList<Item>(n);
        for (int i = 0; i < n; i++) {
            read.add(createItem(i));
        }
        items = read;
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /** Sets the bounds so the marker's centre sits on the item's point. */
    protected static Drawable boundCenter(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return marker;
    }

    /** Sets the bounds so the marker's bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here; the real overlay draws each marker's shadow in it.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), p);
            drawAt(canvas, marker, p.x, p.y, false);
        }
    }

    /** Hands the tap to onTap(index) of the topmost item whose marker bounds hold the point. */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point at = new Point();
        List<Item> current = items;
        for (int i = current.size() - 1; i >= 0; i--) {
            Item item = current.get(i);
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), at);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
