/*
 * Shows a workout's route and heart-rate points on a MapView that SummaryDetailActivity owns and
 * lends to this fragment's host frame between onResume and onPause. On resume, a background task
 * walks the GPS readings in order, adds a Path point for each one, and inserts Start, Pause,
 * Resume and Stop markers by stepping through the workout events as reading timestamps pass them.
 * The same task also builds the heart-rate markers and tracks the latitude/longitude bounding box.
 * On the UI thread, onPostExecute then adds both overlays and centers and zooms the map on that
 * box. The routeCreationTask field keeps a second build from starting while one is pending.
 */
package com.pribenix.iriveron.fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.SummaryDetailActivity;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutEvent;
import com.pribenix.iriveron.graphics.PribenixOnRouteSegmentOverlay;
import com.pribenix.iriveron.manager.HeartrateReadingManager;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.utils.HeartItemizedOverlay;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SummaryDetailMapFragment extends Fragment {

	protected static final String TAG = SummaryDetailMapFragment.class.getSimpleName();

	private Workout workout;
	/**
	 * Frame into which the activity places its shared MapView on resume and from which it removes
	 * it on pause.
	 */
	private FrameLayout host;
	private MapView mapView;
	/**
	 * Rebuilt on every resume; the background task adds heart-rate items to whichever instance
	 * this field holds.
	 */
	private HeartItemizedOverlay heartOverlay;

	/**
	 * Set only when the background build finishes.
	 */
	protected PribenixOnRouteSegmentOverlay routeOverlay;
	/**
	 * Non-null while a route build is pending, so a resume during a build starts no second task.
	 */
	private AsyncTask<Void, Void, PribenixOnRouteSegmentOverlay> routeCreationTask;

	public static SummaryDetailMapFragment newInstance(Workout workout) {
		SummaryDetailMapFragment f = new SummaryDetailMapFragment();
		f.workout = workout;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reload the workout from the database when the fragment is recreated
		if( savedInstanceState != null ) {
			if( savedInstanceState.containsKey("workoutId") ) {
				int workoutId = savedInstanceState.getInt("workoutId");
				try {
					this.workout = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().queryForId(workoutId);
				} catch (SQLException e) {			
					e.printStackTrace();
				}
			}			
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// Saved under the key that onCreate checks with containsKey.
		outState.putSerializable("workoutId", this.workout.getWorkoutId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View result = inflater
				.inflate(R.layout.fragment_summary_detail_map, null);

		host = (FrameLayout) result.findViewById(R.id.map_host);

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		SummaryDetailActivity activity = (SummaryDetailActivity) getActivity();
		// Hands the MapView back to the activity, so the map lives in this fragment only while it
		// is resumed.
		activity.removeMapViewFromHost(this.host);
	}

	@Override
	public void onResume() {
		super.onResume();

		SummaryDetailActivity activity = (SummaryDetailActivity) getActivity();
		// The activity returns the MapView it placed in host, and the settings below apply to that
		// view.
		mapView = activity.addMapViewToHost(this.host);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);

		mapView.setClickable(true);
		
		//heart rate
		Drawable heartmarker = this.getResources().getDrawable(R.drawable.navigation_info_bpm_blue);		
		
		heartOverlay = new HeartItemizedOverlay(heartmarker, mapView, getActivity());
				
		if (routeCreationTask == null) {
			routeCreationTask = new AsyncTask<Void, Void, PribenixOnRouteSegmentOverlay>() {

				// Bounds start outside any valid latitude and longitude, so the first reading sets
				// both min and max; a first latitude of 37.5 gives minLat = maxLat = 37.5.
				float minLat = 900;
				float minLng = 900;
				float maxLat = -900;
				float maxLng = -900;

				@Override
				protected PribenixOnRouteSegmentOverlay doInBackground(
						Void... params) {
					Log.v(TAG, "constructing route");
					PribenixOnRouteSegmentOverlay result = new PribenixOnRouteSegmentOverlay(
							getActivity());

					Collection<WorkoutEvent> workoutEvents = workout
							.getWorkoutEvents();
					Collection<GPSReading> gpsReadings = workout
							.getGpsReadings();
					
					// If either persisted collection is null, both are replaced by the staged
					// collections.
					if (workoutEvents == null || gpsReadings == null) {
						workoutEvents = workout.getStagedWorkoutEvents();
						gpsReadings = workout.getStagedGPSReadings();
					}

					// Copies the events, in the order the collection returns them, into a list for
					// indexed access.
					List<WorkoutEvent> sortedWorkoutEvents = new ArrayList<WorkoutEvent>();
					sortedWorkoutEvents.addAll(workoutEvents);
					//heart rate readings
					HeartrateReadingManager hrm = new HeartrateReadingManager(getActivity().getApplicationContext());
					// Heart-rate readings are loaded here on the background thread, not in
					// onPostExecute.
					List<HeartrateReading> heartreadings = hrm.listHeartrateReading(workout.getWorkoutId());
					
					int currentWorkoutEventIndex = 0;

					WorkoutEvent currentWorkoutEvent = null;
					// With no events, currentWorkoutEvent stays null and the route gets only Path
					// points plus a closing Stop.
					if (sortedWorkoutEvents.size() > 0) {
						currentWorkoutEvent = sortedWorkoutEvents.get(currentWorkoutEventIndex);
					}
					GeoPoint latestPoint = null;
					GPSReading previousGpsReading = null;
					
					for (GPSReading gpsReading : gpsReadings) {
						minLat = (gpsReading.getLatitude() < minLat) ? gpsReading.getLatitude() : minLat;
						minLng = (gpsReading.getLongitude() < minLng) ? gpsReading.getLongitude() : minLng;
						maxLat = (gpsReading.getLatitude() > maxLat) ? gpsReading.getLatitude() : maxLat;
						maxLng = (gpsReading.getLongitude() > maxLng) ? gpsReading.getLongitude() : maxLng;

						// Degrees become integer microdegrees, truncated by the cast: 37.5 gives
						// 37500000.
						latestPoint = new GeoPoint((int) (gpsReading.getLatitude() * 1E6), (int) (gpsReading.getLongitude() * 1E6));
						
						// A Start event is placed at the first reading reached, whatever its
						// timestamp, and the walk then advances to the next event.
						if (currentWorkoutEvent != null && currentWorkoutEvent.getType() == WorkoutEvent.Type.Start) {
							result.addPoint(latestPoint, mapWorkoutEventTypeToOverlayType(currentWorkoutEvent.getType()));

							currentWorkoutEventIndex++;
							if (currentWorkoutEventIndex <= sortedWorkoutEvents.size() - 1) {
								currentWorkoutEvent = sortedWorkoutEvents.get(currentWorkoutEventIndex);
							} else {
								currentWorkoutEvent = null;
							}
						}

						// The next event is applied once a reading's timestamp is at or after the
						// event's, and this branch consumes at most one event per reading.
						if (currentWorkoutEvent != null && currentWorkoutEvent.getTimeStamp().compareTo(gpsReading.getTimestamp()) <= 0) {

							// Are we at a stop point ?
							if (currentWorkoutEvent.getType() == WorkoutEvent.Type.Pause
									|| currentWorkoutEvent.getType() == WorkoutEvent.Type.Stop) {
								// yes
								// if we have had a previous gps reading, we
								// should use that point for the stop

								if (previousGpsReading != null) {
									// we have a previous one
									GeoPoint previousPoint = new GeoPoint(
											(int) (previousGpsReading
													.getLatitude() * 1E6),
											(int) (previousGpsReading
													.getLongitude() * 1E6));

									// A Pause or Stop is placed at the previous reading, the last
									// point before the event; if there is no previous reading, it
									// goes at the current point instead.
									result.addPoint(
											previousPoint,
											mapWorkoutEventTypeToOverlayType(currentWorkoutEvent
													.getType()));

									currentWorkoutEventIndex++;
									if (currentWorkoutEventIndex < sortedWorkoutEvents
											.size()) {
										currentWorkoutEvent = sortedWorkoutEvents
												.get(currentWorkoutEventIndex);
									} else {
										currentWorkoutEvent = null;
									}

								} else {
									result.addPoint(
											latestPoint,
											mapWorkoutEventTypeToOverlayType(currentWorkoutEvent
													.getType()));

									currentWorkoutEventIndex++;
									if (currentWorkoutEventIndex < sortedWorkoutEvents
											.size()) {
										currentWorkoutEvent = sortedWorkoutEvents
												.get(currentWorkoutEventIndex);
									} else {
										currentWorkoutEvent = null;
									}
								}
							} else {
								// Any other event, such as Resume, is placed at the current
								// reading.
								result.addPoint(
										latestPoint,
										mapWorkoutEventTypeToOverlayType(currentWorkoutEvent
												.getType()));

								currentWorkoutEventIndex++;
								if (currentWorkoutEventIndex < sortedWorkoutEvents
										.size()) {
									currentWorkoutEvent = sortedWorkoutEvents
											.get(currentWorkoutEventIndex);
								} else {
									currentWorkoutEvent = null;
								}
							}
						}
						// Every reading adds a Path point after any marker placed for it, so a
						// marker comes before the path point at the same spot.
						result.addPoint(latestPoint, PribenixOnRouteSegmentOverlay.Type.Path);
						// Kept so that a later Pause or Stop can be placed at this point.
						previousGpsReading = gpsReading;
					}

					// Runs only if at least one GPS reading was processed.
					if (latestPoint != null) {
						// Once every event is consumed, the route is closed with a Stop at the
						// last point.
						if (currentWorkoutEvent == null) {
							result.addPoint(
									latestPoint,
									PribenixOnRouteSegmentOverlay.Type.Stop);
						} else {
							// Events still unconsumed are all placed at the last point, in list
							// order.
							while (currentWorkoutEventIndex < sortedWorkoutEvents
									.size()) {
								WorkoutEvent workoutEvent = sortedWorkoutEvents
										.get(currentWorkoutEventIndex++);
								result.addPoint(
										latestPoint,
										mapWorkoutEventTypeToOverlayType(workoutEvent
												.getType()));
							}
						}
					}
					
					// Each heart-rate reading becomes a marker at its position, titled with the
					// reading's id and with an empty snippet.
					if(heartreadings != null){
						for (int i = 0; i < heartreadings.size(); i++){
							HeartrateReading hr = heartreadings.get(i);							
							GeoPoint point = new GeoPoint((int)(hr.getLatitude() * 1E6), (int)(hr.getLongitude() * 1E6));							
					        OverlayItem overlayitem = new OverlayItem(point, Integer.toString(hr.getId()), "");
					        heartOverlay.addOverlay(overlayitem);
						}											
					}					
					
					return result;
				}

				@Override
				protected void onPostExecute(
						PribenixOnRouteSegmentOverlay pribenixOnRouteSegmentOverlay) {
					routeOverlay = pribenixOnRouteSegmentOverlay;
					// populateItem runs on the UI thread before the heart overlay is added, and
					// the route overlay is added below it.
					heartOverlay.populateItem();
					mapView.getOverlays().add(routeOverlay);
					mapView.getOverlays().add(heartOverlay);

					MapController controller = mapView.getController();
					// Centers on the middle of the bounding box: latitudes 37.0 and 37.2 give
					// 37.1, or 37100000 microdegrees.
					GeoPoint centerPoint = new GeoPoint(
							(int) (((minLat + maxLat) / 2.0f) * 1E6),
							(int) (((minLng + maxLng) / 2.0f) * 1E6));
					controller.animateTo(centerPoint);
					// Zooms to the box size in microdegrees: a latitude span of 0.2 degrees gives
					// 200000.
					controller.zoomToSpan((int) ((maxLat - minLat) * 1E6),
							(int) ((maxLng - minLng) * 1E6));

					// Clearing the field lets a later resume build the route again.
					routeCreationTask = null;
				}

			};
			routeCreationTask.execute();
		}
	}

	/**
	 * Maps the four event types to overlay types; any other type maps to null.
	 */
	private PribenixOnRouteSegmentOverlay.Type mapWorkoutEventTypeToOverlayType(
			WorkoutEvent.Type workoutEventType) {
		PribenixOnRouteSegmentOverlay.Type result = null;
		switch (workoutEventType) {
		case Pause:
			result = PribenixOnRouteSegmentOverlay.Type.Pause;
			break;
		case Resume:
			result = PribenixOnRouteSegmentOverlay.Type.Resume;
			break;
		case Start:
			result = PribenixOnRouteSegmentOverlay.Type.Start;
			break;
		case Stop:
			result = PribenixOnRouteSegmentOverlay.Type.Stop;
			break;
		}

		return result;
	}

}
