/*
 * Derives heart-rate zones from the current profile's estimated maximum heart rate, which is 220
 * minus the age in whole years, and maps each zone to bpm bounds and drawables. Zones 0 to 4 are
 * ten-percent bands from 50 to 100 percent of that maximum. Zone 5 is a custom band whose bounds
 * come from shared preferences, and -1 means below 50 percent. rangeBpm classifies a reading into
 * zones -1 to 4, and that zone number then feeds getLowBpmByZone, getHighBpmByZone and
 * getHeartDrawable.
 */
package com.pribenix.iriveron.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

public class HeartrateManager {

	/**
	 * Computed once in the constructor, so a later change to the profile's age is only seen by a
	 * new instance.
	 */
	public int profileHeartrate = 0;
	
	public HeartrateManager() {
		// Integer division drops partial years: 359 months gives 29 years and a maximum of 191,
		// while 360 months gives 30 years and 190.
		profileHeartrate = 220 - (int) (PribenixOnApplication.getInstance().getCurrentProfile().getUser().getAgeInMonths() / 12);
	}
	
	/**
	 * Truncates toward zero: with a maximum of 190, 70 percent gives 133.0, so 133; with 191 it
	 * gives 133.7, also 133.
	 */
	public int getBpmByPercent(int percent)
	{
		float fPercent = percent / 100.0f;
    	int heartrate = (int) (profileHeartrate * fPercent);
    	
    	return heartrate;
	}
	
	/**
	 * Truncates, so with a maximum of 190 a bpm of 150 gives 78.9, which becomes 78.
	 */
	public int percentBpm(int bpm) 
	{
		float fPercent = ((float) bpm / (float) profileHeartrate) * 100.0f;
		int percent = (int) fPercent;
		
	    return percent;
	}
	
	/**
	 * Each lower bound is inclusive: exactly 60 percent falls in zone 1. Example: bpm 150 with a
	 * maximum of 190 gives 78 percent and zone 2. It never returns 5, because the custom zone is
	 * only chosen by callers.
	 */
	public int rangeBpm(int bpm)
	{
		int percent = percentBpm(bpm);
		
		int zone = -1;
		
		if(percent < 50)
			zone = -1;
		else if(percent < 60)
			zone = 0;
		else if(percent < 70)
			zone = 1;
		else if(percent < 80)
			zone = 2;
		else if(percent < 90)
			zone = 3;
		else
			zone = 4;
		
		return zone;
	}
	
	/**
	 * Lower bounds for zones 0 to 4 equal rangeBpm's thresholds; any other zone, including -1,
	 * yields 0. Zone 5 parses custom_min_value, defaulting to 87, and a non-numeric stored value
	 * makes parseInt throw.
	 */
	public int getLowBpmByZone(int zone)
	{
		int bpm = 0;
		switch (zone) 
        {
        	case 0: 
        	{
        		bpm = getBpmByPercent(50);
        		break;
        	}
        	case 1: 
        	{
        		bpm = getBpmByPercent(60);
        		break;
        	}
        	case 2: 
        	{
        		bpm = getBpmByPercent(70);
        		break;
        	}
        	case 3: 
        	{
        		bpm = getBpmByPercent(80);
        		break;
        	}
        	case 4: 
        	{
        		bpm = getBpmByPercent(90);
        		break;
        	}
        	case 5: 
        	{
        		String minValue = PribenixOnApplication.getSharedPreferences().getString("custom_min_value", "87");
        		
        		bpm = Integer.parseInt(minValue);
        		break;
        	}
        }
		
		return bpm;
	}
	
	/**
	 * Zone 4 is capped at 100 percent of the maximum, even though rangeBpm also puts readings
	 * above the maximum in zone 4. Zone 5 reads custom_max_value with a default of 105, and
	 * unknown zones yield 0.
	 */
	public int getHighBpmByZone(int zone)
	{
		int bpm = 0;
		switch (zone) 
        {
        	case 0: 
        	{
        		bpm = getBpmByPercent(60);
        		break;
        	}
        	case 1: 
        	{
        		bpm = getBpmByPercent(70);
        		break;
        	}
        	case 2: 
        	{
        		bpm = getBpmByPercent(80);
        		break;
        	}
        	case 3: 
        	{
        		bpm = getBpmByPercent(90);
        		break;
        	}
        	case 4: 
        	{
        		bpm = getBpmByPercent(100);
        		break;
        	}
        	case 5: 
        	{
        		String maxValue = PribenixOnApplication.getSharedPreferences().getString("custom_max_value", "105");
        		
        		bpm = Integer.parseInt(maxValue);
        		break;
        	}
        }
		
		return bpm;
	}
	
	/**
	 * Selects which of the four drawable families getHeartDrawable returns for a zone.
	 */
	public enum HeartResourceType 
	{
		circle, border, info, ring;
	}
	
	/**
	 * Returns null for any zone outside 0 to 5, and for a null type, because no branch assigns the
	 * drawable then.
	 */
	public Drawable getHeartDrawable(HeartResourceType type, int zone, Context context)
	{
		Drawable drawable = null;
		
		if(type == HeartResourceType.border)
		{
			if(zone == 0)
		    {
				drawable = context.getResources().getDrawable(R.drawable.navigation_event_blue);
		    }
		    else if(zone == 1)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_event_yellow);
		    }
		    else if(zone == 2)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_event_green);
		    }
		    else if(zone == 3)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_event_orange);
		    }
		    else if(zone == 4)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_event_red);
		    }
			else if(zone == 5)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_event_custom);
		    }
		}
		else if(type == HeartResourceType.info)
		{
			if(zone == 0)
		    {
				drawable = context.getResources().getDrawable(R.drawable.navigation_info_bpm_blue);
		    }
		    else if(zone == 1)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_info_bpm_yellow);
		    }
		    else if(zone == 2)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_info_bpm_green);
		    }
		    else if(zone == 3)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_info_bpm_orange);
		    }
		    else if(zone == 4)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_info_bpm_red);
		    }
			else if(zone == 5)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.navigation_info_bpm_custom);
		    }
		}
		else if(type == HeartResourceType.circle)
		{
			if(zone == 0)
		    {
				drawable = context.getResources().getDrawable(R.drawable.heart_rate_bpm_wanmingup);
		    }
		    else if(zone == 1)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_bpm_fatburn);
		    }
		    else if(zone == 2)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_bpm_aerobic);
		    }
		    else if(zone == 3)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_bpm_anaerobic);
		    }
		    else if(zone == 4)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_bpm_warning);
		    }
			else if(zone == 5)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_bpm_custom);
		    }
		}
		else if(type == HeartResourceType.ring)
		{
			if(zone == 0)
		    {
				drawable = context.getResources().getDrawable(R.drawable.heart_rate_blue_ring);
		    }
		    else if(zone == 1)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_yellow_ring);
		    }
		    else if(zone == 2)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_low_ring);
		    }
		    else if(zone == 3)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_high_ring);
		    }
		    else if(zone == 4)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_red_ring);
		    }
			else if(zone == 5)
		    {
		    	drawable = context.getResources().getDrawable(R.drawable.heart_rate_custom_ring);
		    }
		}
		
		return drawable;
	}
}
