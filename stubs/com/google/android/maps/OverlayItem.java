/* Stand-in for the Google Maps v1 API: one item of an ItemizedOverlay (not the real library). */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    private final GeoPoint point;
    private final String title;
    private Drawable marker;

    /**
     * Drops snippet, unlike the real OverlayItem, which keeps it for getSnippet.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The marker's bounds place it relative to the item's point. */
    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /** Null when no marker was set; the overlay then uses its default marker. */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }
}
