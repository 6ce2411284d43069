/*
 * Map overlay that shows one heart marker per heart-rate reading, with the marker image chosen
 * from that reading's heart rate. addOverlay treats each item's title as the database id of a
 * HeartrateReading. Only items whose reading and image are both found are kept in the list that
 * createItem and size expose.
 */
package com.pribenix.iriveron.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.manager.HeartrateManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

public class HeartItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlays;
	private Activity activity;
	
    public HeartItemizedOverlay(Drawable defaultMarker, MapView mapView, Activity activity) {
       super(boundCenter(defaultMarker), mapView);
       overlays = new ArrayList<OverlayItem>();
       this.activity = activity;
    }

	public void addOverlay(OverlayItem overlay) {
		Dao<HeartrateReading, Integer> heartrateDao = PribenixOnApplication.getInstance().getDatabaseHelper().getHeartrateReadingDao();
		HeartrateReading reading = null;
		
		try {
			// A title that is not an integer makes parseInt throw NumberFormatException, which
			// this catch does not handle. A missing row or an SQLException skips the item without
			// calling populate.
			if( (reading = heartrateDao.queryForId(Integer.parseInt(overlay.getTitle()))) == null)
				return;
			
		} catch (SQLException e) {
			return;
		}
		
		try
		{
			HeartrateManager heartrateManager = new HeartrateManager();
			Drawable imgHeart = heartrateManager.getHeartDrawable(HeartrateManager.HeartResourceType.border, reading.getHeartrate(), activity.getApplicationContext());
			if (imgHeart == null)
				return;
			
			overlay.setMarker(boundCenterBottom(imgHeart));
			
			overlays.add(overlay);
		}
		catch (Exception e)
		{
			
		}
        // populate must run after the list changes so that the overlay re-reads size and
        // createItem; it also runs when the try above swallowed an exception.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
      return overlays.get(i);
    }

    @Override
    public int size() {
      return overlays.size();
    }

    /**
     * Returns true for every index and does nothing more here.
     */
    @Override
    protected boolean onBalloonTap(int index) {
      return true;
    }
    
    public void populateItem() {
    	populate();
    }
}
