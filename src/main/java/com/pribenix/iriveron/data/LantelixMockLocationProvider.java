/*
 * Loads a route of marker coordinates from a raw XML resource once. Then, as a background thread,
 * it moves a simulated position along that route and hands each position to a LocationManager test
 * provider every three seconds. Movement runs to the last point and back again, a ping-pong rather
 * than a loop. startInstance and stopInstance keep at most one thread in the static field, and
 * shutdown only sets a volatile flag that the run loop checks once per pass.
 */
package com.pribenix.iriveron.data;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Xml;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LantelixMockLocationProvider extends Thread {

    public static final String LocationProviderName = "LantelixMockProvider";
    private static final String TAG = LantelixMockLocationProvider.class.getSimpleName();
    private static LantelixMockLocationProvider instance = null;
    private volatile boolean done = false;
    private LocationManager locationManager = null;
    private String name = null;
    private List<LatLng> points = new ArrayList<LatLng>();

    private LantelixMockLocationProvider(final LocationManager locationManager, final String name) {
        this.locationManager = locationManager;
        this.name = name;
        setName(name);

        // Each START_TAG named "marker" adds one point, and a missing lat or lng attribute leaves
        // that coordinate at 0. A parse or IO failure is printed and the points read so far are
        // kept, while a non-numeric attribute throws NumberFormatException out of the constructor.
        try (InputStream file = PribenixOnApplication.getInstance().getResources().openRawResource(R.raw.route)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(file, null);

            int eventType = parser.getEventType();
            String currentTag = null;
            boolean done = false;

            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        float lat = 0f;
                        float lng = 0f;
                        if (currentTag.equals("marker")) {
                            for (int i=0; i<parser.getAttributeCount(); ++i) {
                                if (parser.getAttributeName(i).equals("lat")) {
                                    lat = Float.parseFloat(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("lng")) {
                                    lng = Float.parseFloat(parser.getAttributeValue(i));
                                }
                            }
                            points.add(new LatLng(lat, lng));
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The run loop stops only through this flag, not on interrupt, and only after its current
     * sleep and one more location update, so it can keep posting for about three seconds.
     */
    public void shutdown() {
        done = true;
    }

    @Override
    public void run() {
        boolean forward = true;
        // Starting at -1 with a zero-length segment forces the first pass into the new-segment
        // branch, which moves to index 0.
        int currentSegmentStartIndex = -1;
        float lengthOfCurrentSegment = 0f;
        float lengthAlongCurrentSegment = 0f;
        LatLng startPoint = null;
        LatLng stopPoint = null;

        final Random rand = new Random();

        while (!done) {

            // Slow down this thread
            try { Thread.sleep(3000); } catch (InterruptedException e) { e.printStackTrace(); }

            // Cover a new distance every ~3 seconds,
            // assuming an average speed of about 6 mph
            float distanceToCover = 8.0467205f;
            float length = lengthAlongCurrentSegment + distanceToCover;

            // Once the next step would pass the segment end, the position restarts one step along
            // the next segment. Example: on a 20 m segment the fractions go 0.40, then 0.80, then
            // 24.14 m exceeds 20 and the next segment begins at 8.05 m.
            if (length > lengthOfCurrentSegment) {
                lengthAlongCurrentSegment = length - lengthAlongCurrentSegment;
                // Direction flips on reaching the last index or index 0, so points A, B, C give
                // segments A to B, B to C, C to B, B to A, then A to B again. The route needs at
                // least two points for stopPoint's index to exist.
                if (forward) {
                    ++currentSegmentStartIndex;
                    if (currentSegmentStartIndex == (points.size() - 1)) {
                        forward = false;
                    }
                } else {
                    --currentSegmentStartIndex;
                    if (currentSegmentStartIndex == 0) {
                        forward = true;
                    }
                }
                startPoint = points.get(currentSegmentStartIndex);
                stopPoint = points.get(forward ? currentSegmentStartIndex+1 : currentSegmentStartIndex-1);
                float[] results = new float[1];
                Location.distanceBetween(startPoint.lat, startPoint.lng, stopPoint.lat, stopPoint.lng, results);
                lengthOfCurrentSegment = results[0];
            } else {
                lengthAlongCurrentSegment = length;
            }

            // Interpolate between the start and stop points to get the current point
            double currentLat = startPoint.lat + (lengthAlongCurrentSegment/lengthOfCurrentSegment * (stopPoint.lat - startPoint.lat));
            double currentLng = startPoint.lng + (lengthAlongCurrentSegment/lengthOfCurrentSegment * (stopPoint.lng - startPoint.lng));

            Location point = new Location(name);
            point.setLatitude(currentLat);
            point.setLongitude(currentLng);
            // Speed is 2.68224 m/s, which is 6 mph, plus up to 0.2 m/s, matching one step per
            // three seconds; accuracy and altitude are randomized as well.
            point.setAccuracy(rand.nextFloat()*40f);
            point.setAltitude(1200f+rand.nextFloat()*30f);
            point.setSpeed((float) (2.68224f + rand.nextFloat()*0.2));
            // Both timestamps are set because Android requires a complete Location, including time
            // and elapsed realtime, for setTestProviderLocation.
            point.setTime(System.currentTimeMillis());
            point.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.setTestProviderLocation(name, point);

        }
    }

    public static void startInstance(final LocationManager locationManager, final String name) {
        if (instance == null) {
            // A new thread object is built for each start because a finished Thread cannot be
            // started again.
            instance = new LantelixMockLocationProvider(locationManager, name);
            instance.start();
        }
    }

    public static void stopInstance() {
        if (instance != null) {
            // Does not wait for the thread to end, so a following startInstance can overlap the
            // old thread's last pass.
            instance.shutdown();
            instance = null;
        }
    }

    private class LatLng {
        float lat;
        float lng;
        LatLng(final float lat, final float lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

}
