/*
 * Map overlay that opens an info balloon over a tapped item. Each tap replaces the previous
 * balloon with a new one placed at the item's geo point. Subclasses override onBalloonTap to act
 * on taps on the balloon.
 */
package com.pribenix.iriveron.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that, when an item is tapped, shows a BalloonOverlayView for it on the map,
 * with the balloon's bottom centre on the item's point, raised above the item's marker. A tap on
 * the balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final Drawable defaultMarker;
	private final MapView mapView;
	/**
	 * The balloon on screen, or null before the first tap; at most one is on the map.
	 */
	private BalloonOverlayView balloonView;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	/**
	 * Called when the balloon shown for the item at index is tapped. Returns whether the tap was
	 * handled.
	 */
	protected boolean onBalloonTap(int index) {
		// Returns false unless a subclass overrides it.
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		Item item = getItem(index);
		// An item's own marker takes priority over the overlay's default.
		Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
		// The marker reaches -bounds.top pixels above the point, so the balloon is raised by that.
		int offset = marker != null ? Math.max(0, -marker.getBounds().top) : 0;

		// A new balloon per tap, since its bottom offset is fixed when it is built.
		if (balloonView != null) {
			mapView.removeView(balloonView);
		}
		balloonView = new BalloonOverlayView(mapView.getContext(), offset);
		balloonView.setData(item);
		balloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the index captured at tap time, so it refers to the item as it was then.
				onBalloonTap(index);
			}
		});

		// BOTTOM_CENTER on the item's point keeps the balloon anchored to that spot while the map
		// pans.
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		mapView.addView(balloonView, params);
		// Consumes the tap, so the map does not also handle it.
		return true;
	}
}
