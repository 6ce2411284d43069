package com.pribenix.iriveron.utils;

import android.graphics.Point;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

public class ViewUtils {
    /**
     * Gets whether the point lies within the bounds of the argument View
     * @param view The view containing the region
     * @param point The point in view pixel coordinates (int x, int y)
     */
    public static boolean isWithinView (View view, Point point) {
        // Both edges are inclusive, so an x equal to the view width still counts as inside.
        return  point.x >= 0 && point.x <= view.getWidth()
                && point.y >= 0 && point.y <= view.getHeight();
    }
    public static Point projectWithinView (MapView mapView, GeoPoint geoPoint) {
        Projection projection = mapView.getProjection();
        // Passing null makes the projection allocate a new Point. The result may lie outside the
        // view; check it with isWithinView.
        Point point = projection.toPixels(geoPoint, null);
        return point;
    }
}
