/* Stand-in for the Google Maps v1 API: a layer drawn over the map (not the real library). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public abstract class Overlay {

    /** Called by MapView on every frame, first with shadow true, then with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Called by MapView with the tapped point; true stops the tap reaching lower overlays. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /** Draws the drawable with its bounds offset to (x, y). The stand-in draws no shadows. */
    protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
        if (shadow) {
            return;
        }
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }
}
