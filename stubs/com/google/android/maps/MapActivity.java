/* Stand-in for the Google Maps v1 API: the Activity that hosts a MapView (not the real library). */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
