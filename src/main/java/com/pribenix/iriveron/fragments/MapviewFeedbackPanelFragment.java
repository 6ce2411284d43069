/*
 * Shows the current workout's route on a map in the run-in-progress screen. On each resume it
 * borrows the activity's shared MapView into its host frame and builds fresh overlays. A
 * background task then rebuilds the route from the staged workout events and GPS readings, and
 * places heart-rate markers from stored readings. When that task finishes, the overlays are added
 * to the map. Once the workout tracker is connected, the fragment registers for location, start,
 * stop, pause and resume updates. From then on workoutDataChanged moves the runner marker, extends
 * the route and adds heart-rate markers, until onPause hands the map back and unregisters.
 */
package com.pribenix.iriveron.fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.RunInProgressActivity;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.data.WorkoutEvent;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.graphics.PribenixOnRouteSegmentOverlay;
import com.pribenix.iriveron.graphics.PribenixOnRouteSegmentOverlay.Type;
import com.pribenix.iriveron.manager.HeartrateReadingManager;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.utils.HeartItemizedOverlay;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.views.SingleTextFeedbackView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runinprogress screen top fragment, which displays map and
 * location tracked during the workout
 */
public class MapviewFeedbackPanelFragment extends FeedbackPanelHostFragment implements WorkoutListener {
	private static final String TAG = MapviewFeedbackPanelFragment.class
			.getSimpleName();
	// data variables
	private boolean needResumeLocation=false;
	
	/**
	 * Last heart-rate reading that received a marker; a new reading gets a marker only when its
	 * rate differs from this one.
	 */
	private HeartrateReading previous = null;
	/**
	 * Reads stored heart-rate readings by workout id, both for the initial markers and for the
	 * latest reading on each update.
	 */
	private HeartrateReadingManager hm = null;

	//map control
	// location, start, stop, pause and resume events
	private static final int EventMask = WORKOUT_PARAMETER_LOCATION + WORKOUT_STARTED + WORKOUT_STOPPED
			+ WORKOUT_PAUSED + WORKOUT_RESUMED;
	/**
	 * Holds the single runner marker showing the last GPS fix.
	 */
	private LantelixItemizedOverlay overlay;
	/**
	 * Created inside the background task, so it is only usable after that task has run.
	 */
	private PribenixOnRouteSegmentOverlay routeOverlay;
	private HeartItemizedOverlay heartOverlay;
	private MapController controller;
	private MapView mapview;
	/**
	 * Runner marker height in pixels, used to scroll the map after centring so the marker, which
	 * is drawn above its point, appears centred.
	 */
	private int runningManHeight;
	/**
	 * Layout resource id set by createInstance and carried across recreation through the saved
	 * instance state.
	 */
	private int layout;
	private FrameLayout host;
	/**
	 * Non-null while a route build is running, so a repeated resume does not start a second build.
	 */
	private AsyncTask<Void, Void, Void> routeCreationTask;
	/**
	 * Stays true until a Start marker is drawn; if the staged data had no Start event, the next
	 * location update draws one.
	 */
	private boolean needStart;

	/**
	 * The layout is set directly on the new instance; onSaveInstanceState stores it and onCreate
	 * reads it back after recreation.
	 */
	public static MapviewFeedbackPanelFragment createInstance(int layout) {
		MapviewFeedbackPanelFragment frg = new MapviewFeedbackPanelFragment();
		frg.layout = layout;
		return frg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("layout")) {
			layout = savedInstanceState.getInt("layout");
		}
		hm = new HeartrateReadingManager(getActivity().getApplicationContext());
		RunInProgressActivity act = ((RunInProgressActivity) getActivity());
		// Records each touch on the map; workoutDataChanged stops recentring for 10 seconds
		// afterwards, so the user can pan freely.
		act.registerMapOnTouchListener(new RunInProgressActivity.MapOnTouchListener() {

			@Override
			public void onTouch(MotionEvent event) {
				lastTouchTime = System.currentTimeMillis();

			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("layout", layout);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(layout, null);
		// Frame that receives the activity's shared MapView in onResume and gives it back in
		// onPause.
		host = (FrameLayout) v.findViewById(R.id.map_host);

		SingleTextFeedbackView feedback = (SingleTextFeedbackView) v
				.findViewById(R.id.feedback);
		// The feedback view is optional in the layout, so its colours are set only when it is
		// present.
		if (feedback != null) {
			feedback.setColors(
					getResources().getColor(R.color.map_overlay_color),
					getResources().getColor(R.color.map_overlay_shadow_color));
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		final RunInProgressActivity act = (RunInProgressActivity) getActivity();
		act.removeMapViewFromHost(host);
		// Unregistration runs through a connection listener, so it happens once the tracker is
		// connected.
		act.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {

			public void onWorkoutTrackerConnected(WorkoutTracker wktr) {
				wktr.unregisterListener(MapviewFeedbackPanelFragment.this);
			}
		});
	}

	/**
	 * Starts 30 seconds in the past, which exceeds the 10-second touch window, so the first
	 * location update recentres the map at once.
	 */
	long lastTouchTime = System.currentTimeMillis() - 30000L;

	@Override
	public void onResume() {
		super.onResume();
		
		final RunInProgressActivity act = (RunInProgressActivity) getActivity();
		// The map view belongs to the activity and is attached again on every resume; clearing its
		// overlays drops the ones added during the previous attach.
		mapview = act.addMapViewToHost(host);

		mapview.setClickable(true);

		mapview.setSatellite(false);
		mapview.getOverlays().clear();

		controller = mapview.getController();
		// The spans are in microdegrees, so 4000 means 0.004 degrees of latitude and of longitude.
		controller.zoomToSpan(4000, 4000);

		Drawable drawable = getResources().getDrawable(
				R.drawable.navigation_workout_end_mark);
		runningManHeight = drawable.getIntrinsicHeight();
		// Bounds put the drawable's bottom centre on the geo point; for example, a 40x60 image
		// gets bounds (-20, -60, 20, 0).
		drawable.setBounds(-drawable.getIntrinsicWidth() / 2,
				-drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() / 2,
				0);

		overlay = new LantelixItemizedOverlay(drawable);

		Drawable sd = getResources().getDrawable(
				R.drawable.navigation_info_bpm_blue);

		heartOverlay = new HeartItemizedOverlay(sd, mapview,
				(RunInProgressActivity) getActivity());
		if (routeCreationTask == null) {
			routeCreationTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// The whole route is rebuilt from staged data on every build, rather than
					// added to an existing overlay.
					routeOverlay = new PribenixOnRouteSegmentOverlay(getActivity());

					List<WorkoutEvent> events = null;
					List<GPSReading> readings = null;
					
					// Any failure here leaves both lists null, so the code falls through to the
					// branch that only sets needStart.
					try{
						events = tracker.getCurrentWorkout().getStagedWorkoutEvents();
						readings = tracker.getCurrentWorkout().getStagedGPSReadings();
					}
					catch(Exception e)
					{
						
					}

					if (events != null && readings != null) {
						// readIndex is shared by all events, so events and readings are merged in
						// one time-ordered pass. Readings earlier than an event become Path
						// points. The first reading at or after the event gets the event marker.
						// Because break skips the increment, that reading is examined again for
						// the next event.
						int readIndex = 0;
						needStart = true;
						for (WorkoutEvent e : events) {
							for (; readIndex < readings.size(); readIndex++) {
								GPSReading reading = readings.get(readIndex);
								// Degrees are scaled by 1E6 into the integer microdegrees that
								// GeoPoint takes, and the cast truncates; for example, 37.4219999
								// becomes 37421999.
								GeoPoint pt = new GeoPoint((int) (reading
										.getLatitude() * 1E6),
										(int) (reading.getLongitude() * 1E6));
								if (e.getTimeStamp().compareTo(
										reading.getTimestamp()) <= 0) {
									// For readings at t=1,2,3 and a Pause at t=3, the index steps
									// back from the t=3 reading to the t=2 one. The Pause marker
									// is placed there, and the trailing loop then adds t=2 and t=3
									// as Path points.
									if (e.getType() == WorkoutEvent.Type.Pause) {
										if (readIndex > 0) {
											readIndex--;
											GPSReading beforeReading = readings
													.get(readIndex);
											pt = new GeoPoint(
													(int) (beforeReading
															.getLatitude() * 1E6),
													(int) (beforeReading
															.getLongitude() * 1E6));
										}
										// if type is PAUSE, GeoPoint must be the GPS location of the previous position
										routeOverlay.addPoint(pt,mapWorkoutEventTypeToOverlayType(e.getType()));
										break;
								      }									
									routeOverlay.addPoint(pt,
											mapWorkoutEventTypeToOverlayType(e.getType()));
								    routeOverlay.addPoint(pt,Type.Path);
								    
									// Clearing needStart here stops workoutDataChanged from adding
									// a second Start marker at the first live fix.
									if (e.getType() == WorkoutEvent.Type.Start){
										routeOverlay.addPoint(pt,Type.Start);
										needStart = false;
									}
									break;
								} else {
									routeOverlay.addPoint(pt, Type.Path);
								}
							}

						}
						// Readings after the last event are drawn as plain route.
						for (; readIndex < readings.size(); readIndex++) {
							GPSReading reading = readings.get(readIndex);
							GeoPoint pt = new GeoPoint((int) (reading
									.getLatitude() * 1E6),
									(int) (reading.getLongitude() * 1E6));
							routeOverlay.addPoint(pt, Type.Path);
						}
						// Markers are added for every stored reading of this workout, each titled
						// with the reading id. previous is not set here, so the first live reading
						// always gets a marker.
						List<HeartrateReading> hrlist = hm.listHeartrateReading(tracker.getCurrentWorkout().getWorkoutId());
						for(int i=0; i<hrlist.size(); i++)
						{
							HeartrateReading hr = hrlist.get(i);
							GeoPoint pt = new GeoPoint(
									(int) (hr.getLatitude() * 1E6),
									(int) (hr.getLongitude() * 1E6));
							
							OverlayItem oi = new OverlayItem(pt, Integer.toString(hr.getId()), "");
							heartOverlay.addOverlay(oi);
						}
						
					}
					else 
					{
						needStart = true;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread, so it can touch the map and its overlays.
					final RunInProgressActivity act = (RunInProgressActivity) getActivity();
					act.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
						
						@Override
						public void onWorkoutTrackerConnected(WorkoutTracker wktr) {
							// Left paused before the route was built: the next onResume builds and registers again.
							if (!isResumed())
								return;
							// Updates are delivered on the main looper and limited to the event
							// types in EventMask.
							wktr.registerListener(MapviewFeedbackPanelFragment.this, getActivity().getMainLooper(), EventMask);
							GeoPoint ll = null;
							{
								// Centres the map on the last fix right away, without waiting for
								// the next location update.
								GPSReading loc = wktr.getCurrentWorkout().getLastGPSReading();
								
								if (loc != null)
									ll = new GeoPoint(
											(int) (loc.getLatitude() * 1E6),
											(int) (loc.getLongitude() * 1E6));
								if(ll!=null)
								{	
									
									overlay.moveItem(new OverlayItem(ll, null, null));
									controller.setCenter(ll);
									controller.scrollBy(0, -runningManHeight / 2);
									
								}
										
							}
						}
					});
					//itemized overlay
					overlay.populateItem();
					heartOverlay.populateItem();
					// Overlays draw in list order, so the route is drawn first, then the runner,
					// then the heart markers on top.
					mapview.getOverlays().add(routeOverlay);
					mapview.getOverlays().add(overlay);
					mapview.getOverlays().add(heartOverlay);
					// Clearing the task lets the next resume start a new build.
					routeCreationTask = null;
				}
			};
			routeCreationTask.execute();

		}

	}

	/**
	 * Maps the four workout event types to the route marker types with the same names; any other
	 * value gives null.
	 */
	private Type mapWorkoutEventTypeToOverlayType(WorkoutEvent.Type type) {
		Type ret = null;
		switch (type) {
		case Start:
			ret = Type.Start;
			break;
		case Pause:
			ret = Type.Pause;
			break;
		case Resume:
			ret = Type.Resume;
			break;
		case Stop:
			ret = Type.Stop;
			break;
		}
		return ret;
	}
	@Override
	public void workoutDataChanged(int eventMask) {
		try{
		// Stops when the activity is flagged as ended; any exception in this check, such as a
		// detached fragment, also ends the call.
		if(((RunInProgressActivity)getActivity()).isEnd)
			return;
		}
		catch(Exception e)
		{
			return;
		}
		// Without a tracker, this call only fetches one from the activity helper; the event itself
		// is handled on a later call.
		if(tracker==null)
		{
			
			try{
				tracker = ((RunInProgressActivity)getActivity()).activityHelper.getWorkoutTracker();
				
			}catch(Exception e)
			{
				String m = e.getMessage();
				if(m!=null)
					Log.d(null, "debugtag fragment error:"+e.getMessage());
				
			}
			Log.d(null, "debugtag fragment wk:null");
		}
		else {
			// Every update is drawn at the last GPS reading, so nothing is drawn until a fix
			// exists.
			GPSReading loc = tracker.getCurrentWorkout().getLastGPSReading();
			if(loc != null)
			{
			
				GeoPoint ll = new GeoPoint((int) (loc.getLatitude() * 1E6),(int) (loc.getLongitude() * 1E6));

			if ((eventMask & WORKOUT_PARAMETER_LOCATION) != 0) {
				overlay.moveItem(new OverlayItem(ll, null, null));
				long diffSinceLastTouch = System.currentTimeMillis()-lastTouchTime;
				// Recentres only when more than 10 seconds have passed since the last map touch.
				if (diffSinceLastTouch>10000) {
					controller.setCenter(ll);
					controller.scrollBy(0, -runningManHeight / 2);
				}
				// The Resume marker is placed at the first fix after a resume event, not where the
				// resume happened.
				if(needResumeLocation){
					needResumeLocation = false;
					routeOverlay.addPoint(ll,Type.Resume);
				}
				if(needStart){
					needStart = false;
					routeOverlay.addPoint(ll,Type.Start);
				}
			}
			
			// A resume is deferred until the next fix. Any other mask adds a point typed by
			// overlayTypeFromMask, so each location update also adds a Path point.
			if ((eventMask & WORKOUT_RESUMED) != 0) {
				needResumeLocation = true;
			}
			else
			{
				routeOverlay.addPoint(ll, overlayTypeFromMask(eventMask));
			}	

			// heartrate marker
			
			HeartrateReading newSpot = hm.getLastHeartrateReading(tracker.getCurrentWorkout().getWorkoutId());

			// Checks the latest stored reading against previous on every update.
			if(newSpot !=null)
			{
				// only add a marker if the heartrate has changed
				if((previous == null) || (newSpot.getHeartrate() != previous.getHeartrate()))
				{
					GeoPoint pt = new GeoPoint((int) (newSpot.getLatitude() * 1E6),
							(int) (newSpot.getLongitude() * 1E6));
					
					OverlayItem oi = new OverlayItem(pt, Integer.toString(newSpot.getId()), "");
					heartOverlay.addOverlay(oi);
					previous = newSpot;
				}
			}
			}
		}
	}

	@Override
	public void healthsetConnected(String deviceAddress) {
	}

	@Override
	public void healthsetDisconnected() {
	}

	@Override
	public void healthsetCommandFailed() {
	}

	
	/**
	 * The first matching bit wins, in the order location, start, stop, pause, resume. For example,
	 * LOCATION|PAUSED gives Path. A mask with none of these bits gives null.
	 */
	private Type overlayTypeFromMask(int eventMask) {
		Type type = null;
		if ((eventMask & WORKOUT_PARAMETER_LOCATION) != 0) {
			type = Type.Path;
		} else if ((eventMask & WORKOUT_STARTED) != 0) {
			type = Type.Start;
		} else if ((eventMask & WORKOUT_STOPPED) != 0) {
			type = Type.Stop;
		} else if ((eventMask & WORKOUT_PAUSED) != 0) {
			type = Type.Pause;
		} else if ((eventMask & WORKOUT_RESUMED) != 0) {
			type = Type.Resume;
		}
		return type;
	}

	/**
	 * Holds at most one item: moveItem replaces the current runner position instead of adding to
	 * it.
	 */
	private static class LantelixItemizedOverlay extends
			ItemizedOverlay<OverlayItem> {

		List<OverlayItem> items = new ArrayList<OverlayItem>();

		public LantelixItemizedOverlay(Drawable defaultMarker) {
			super(defaultMarker);
		}

		public void moveItem(OverlayItem item) {
			items.clear();
			items.add(item);
			// populate makes the overlay read size and createItem again after the list has
			// changed.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		/**
		 * Makes the protected populate callable from the fragment, so the overlay can be populated
		 * before it is first drawn, even when empty.
		 */
		public void populateItem() {
			populate();
		}

	}
}
