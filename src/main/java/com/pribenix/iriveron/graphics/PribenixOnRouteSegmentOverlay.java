/*
 * Draws a recorded route on a map as a line, with icons at its start, stop and event points.
 * Callers add tagged geo points in route order, and each draw pass turns every visible point into
 * a screen position. Runs of visible Path points become one line. A line breaks at off-screen
 * points and at marker points, and Pause and Resume points switch it between dashed and solid.
 * Icons are drawn after all lines, so they sit on top.
 */
package com.pribenix.iriveron.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PribenixOnRouteSegmentOverlay extends Overlay
{
	/**
	 * Path points are joined into lines; Pause and Resume restart the line and change its dash
	 * style; every other type is an icon marker.
	 */
	public enum Type {
		Start,
		Path,
		Pause,
		Resume,
		Stop,
		Point1,
		Heart,
	}
	
	// attributes
	List<OverlayPoint> points;
	
	/**
	 * Both values are read from application resources once, when the class loads, so the
	 * application instance must already exist by then.
	 */
	private final static float StrokeWidth = 
			PribenixOnApplication.getInstance().getResources().getDimension(R.dimen.map_path_stroke_width);
	private final static int StrokeColor = 
			PribenixOnApplication.getInstance().getResources().getColor(R.color.map_path_color);
	/**
	 * An alpha of 115 out of 255 makes the route line about 45% opaque.
	 */
	private final int StrokeAlpha = 115; 
	private Drawable startDrawable;
	private Drawable stopDrawable;
	private Drawable pauseDrawable;
	private Drawable point1Drawable;
	private Drawable heartDrawable;
	
	
	/**
	 * Each icon's bounds are centered on the origin, so drawing it at a screen point centers it
	 * there; a 40x40 icon gets bounds (-20,-20,20,20).
	 */
	public PribenixOnRouteSegmentOverlay(Context context)
	{
		points = new ArrayList<OverlayPoint>();

		startDrawable = context.getResources().getDrawable(R.drawable.navigation_workout_start_mark);
		startDrawable.setBounds(-startDrawable.getIntrinsicWidth() / 2, -(int)(startDrawable.getIntrinsicHeight() * 0.5), startDrawable.getIntrinsicWidth() / 2, (int)(startDrawable.getIntrinsicHeight() * 0.5));

		stopDrawable = context.getResources().getDrawable(R.drawable.navigation_workout_end_mark);
		stopDrawable.setBounds(-stopDrawable.getIntrinsicWidth() / 2, -(int)(stopDrawable.getIntrinsicHeight() * 0.5), stopDrawable.getIntrinsicWidth() / 2, (int)(stopDrawable.getIntrinsicHeight() * 0.5));
		
		pauseDrawable = context.getResources().getDrawable(R.drawable.map_pause);
		pauseDrawable.setBounds(-pauseDrawable.getIntrinsicWidth() / 2, -pauseDrawable.getIntrinsicHeight() / 2, pauseDrawable.getIntrinsicWidth() / 2, pauseDrawable.getIntrinsicHeight() / 2);
		
		point1Drawable = context.getResources().getDrawable(R.drawable.navigation_event_1km_icon);
		point1Drawable.setBounds(-point1Drawable.getIntrinsicWidth() / 2, -point1Drawable.getIntrinsicHeight() / 2, point1Drawable.getIntrinsicWidth() / 2, point1Drawable.getIntrinsicHeight() / 2);
		
		heartDrawable = context.getResources().getDrawable(R.drawable.navigation_event_blue);
		heartDrawable.setBounds(-heartDrawable.getIntrinsicWidth() / 2, -heartDrawable.getIntrinsicHeight() / 2, heartDrawable.getIntrinsicWidth() / 2, heartDrawable.getIntrinsicHeight() / 2);
	}
	
	/**
	 * Points keep their call order, and draw joins Path points in that order; adding the same
	 * location twice stores two points.
	 */
	public void addPoint(GeoPoint geoPoint, Type type)
	{
		OverlayPoint point = new OverlayPoint();
		
		point.location = geoPoint;
		point.type = type;
		
		points.add(point);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		// Only the non-shadow pass draws, so the route is not painted twice.
		if (shadow || mapView == null)
			return;
		
		// A fresh Paint each frame means the line always starts solid, whatever dash state the
		// last frame ended in.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(StrokeWidth);
		paint.setColor(StrokeColor);
		paint.setStrokeJoin(Paint.Join.BEVEL);
		paint.setAlpha(StrokeAlpha);
		
		Path path = null;
		// Markers are collected here and drawn after every line, so lines never cover icons.
		List<OverlayPoint> graphicOverlays = new ArrayList<PribenixOnRouteSegmentOverlay.OverlayPoint>();
		
		for (OverlayPoint point : points)
		{
			// project() stores the screen position on the point, and both later uses of
			// point.projected rely on that.
			if (ViewUtils.isWithinView(mapView, point.project(mapView)))
			{
				// OverlayPoint does not override equals, so indexOf finds this exact object by
				// identity.
				int index = points.indexOf(point);
				
				switch (point.type) 
				{
				case Path:
					if (path != null)
						path.lineTo(point.projected.x, point.projected.y);
					else
					{
						path = new Path();
						
						// A line that starts mid-route begins at the previous point, even
						// off-screen, so the segment entering the view shows: off-screen A then
						// visible B draws A→B.
						if (index > 0)
						{
							OverlayPoint prevPoint = points.get(index - 1);
							Point projected = prevPoint.project(mapView);
							path.moveTo(projected.x, projected.y);
							path.lineTo(point.projected.x, point.projected.y);
						}
						else
						{
							path.moveTo(point.projected.x, point.projected.y);
						}
					}
					break;
					
				// The pending line is drawn in the old style first; the line from here on uses
				// dashes of 10 on, 5 off.
				case Pause:
					if (path != null)
						canvas.drawPath(path, paint);
					
					path = new Path();
					path.moveTo(point.projected.x, point.projected.y);

					paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
					graphicOverlays.add(point);
					break;
					
				// Same flush and restart as Pause, but later segments are drawn solid again.
				case Resume:
					if (path != null)
						canvas.drawPath(path, paint);

					path = new Path();
					path.moveTo(point.projected.x, point.projected.y);

					paint.setPathEffect(null);
					graphicOverlays.add(point);
					break;
				
				// A marker ends the line; the next Path point restarts from the marker through the
				// index-1 lookup.
				default:
					graphicOverlays.add(point);
					if (path != null)
					{
						canvas.drawPath(path, paint);
						path = null;
					}
					break;
				}
			}
			else
			{
				// An off-screen point ends the current line; the next visible Path point
				// reconnects from it.
				if (path != null)
				{
					canvas.drawPath(path, paint);
					path = null;
				}
			}
		}
		
		// Draws the line still open after the last point.
		if (path != null)
			canvas.drawPath(path, paint);
		
		// Only Start, Stop, Point1 and Heart get an icon, placed at the position cached during the
		// first loop.
		for (OverlayPoint point: graphicOverlays)
		{
			switch (point.type) 
			{
			case Start:
				drawAt(canvas, startDrawable, point.projected.x, point.projected.y, false);
				break;
			
			case Stop:
				drawAt(canvas, stopDrawable, point.projected.x, point.projected.y, false);
				break;
				
			case Point1:
				drawAt(canvas, point1Drawable, point.projected.x, point.projected.y, false);
				break;
				
			case Heart:
				drawAt(canvas, heartDrawable, point.projected.x, point.projected.y, false);
				break;
				
			default:
				break;
			}
		}
	}
	
	
	//
	//	Class : OverlayPoint
	//
	private class OverlayPoint
	{
		GeoPoint location;
		/**
		 * Only valid after project() has run in the current draw pass.
		 */
		Point projected;
		Type type;
		
		public Point project(MapView view)
		{
			projected = ViewUtils.projectWithinView(view, location);
			return projected;
		}
	}
}
