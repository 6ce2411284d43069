/* Stand-in for the Google Maps v1 API: moves a MapView's centre and zoom, without animation (not the real library). */
package com.google.android.maps;

/**
 * Has no setZoom, zoomIn or zoomOut, which the real controller offers.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** The stand-in moves at once. */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    /** Moves the centre by x, y view pixels. */
    public void scrollBy(int x, int y) {
        mapView.setCenter(mapView.getProjection().fromPixels(mapView.getWidth() / 2 + x, mapView.getHeight() / 2 + y));
    }

    /** Picks the closest zoom at which the spans, in microdegrees, fit around the centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
