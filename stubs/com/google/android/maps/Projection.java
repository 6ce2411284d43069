/* Stand-in for the Google Maps v1 API: converts between map points and view pixels (not the real library). */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /** Writes the view pixel of in into out, or into a new Point when out is null, and returns it. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
