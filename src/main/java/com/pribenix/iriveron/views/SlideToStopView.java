/*
 * Draws a rounded track with a label and a round thumb, and turns a touch drag of the thumb into
 * one completion callback. onTouchEvent updates _offset and _grabX as the finger moves, and onDraw
 * reads _offset to place the thumb. Both methods size everything from the view's height, so the
 * thumb's hit radius is half the height.
 */
package com.pribenix.iriveron.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A track with a round thumb. Dragging the thumb to the right end and releasing it there reports
 * a completed slide; releasing it anywhere else sends the thumb back to the start.
 */
public class SlideToStopView extends View {
	private static final String SLIDE_TEXT = "Slide to stop";
	private final Paint _trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _track = new RectF();
	private OnSlideCompleteListener _listener = null;
	/** Distance the thumb has been dragged from the start, 0 to getMaxOffset(). */
	private float _offset = 0;
	/** Touch x minus _offset at ACTION_DOWN, or -1 when the thumb is not being dragged. */
	private float _grabX = -1;

	public interface OnSlideCompleteListener {
		void onSlideComplete(SlideToStopView view);
	}

	public SlideToStopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_trackPaint.setColor(Color.DKGRAY);
		_thumbPaint.setColor(Color.WHITE);
		_textPaint.setColor(Color.LTGRAY);
		_textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
		_listener = listener;
	}

	private float getRadius() {
		return getHeight() / 2f;
	}

	/**
	 * How far the thumb's centre can travel: for a 400 by 80 view, r is 40 and the thumb can move
	 * 320.
	 */
	private float getMaxOffset() {
		return Math.max(0, getWidth() - 2 * getRadius());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = getRadius();
		_track.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(_track, r, r, _trackPaint);

		_textPaint.setTextSize(getHeight() * 0.4f);
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// and centres the glyphs on r.
		float textY = r - (_textPaint.descent() + _textPaint.ascent()) / 2;
		canvas.drawText(SLIDE_TEXT, getWidth() / 2f, textY, _textPaint);

		canvas.drawCircle(r + _offset, r, r * 0.85f, _thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float r = getRadius();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float dx = x - (r + _offset);
			float dy = event.getY() - r;
			// Only a touch within r of the thumb's centre starts a drag; returning false here
			// means the rest of that gesture is not delivered to this view.
			if (dx * dx + dy * dy > r * r) {
				return false;
			}
			// The touch lies within r of r + _offset, so _grabX is never below 0, and the -1
			// marker cannot be mistaken for a grab.
			_grabX = x - _offset;
			return true;

		case MotionEvent.ACTION_MOVE:
			if (_grabX < 0) {
				return false;
			}
			// A press at x 50 with offset 0 followed by a move to x 400 gives 350, which is
			// clamped to 320.
			_offset = Math.max(0, Math.min(getMaxOffset(), x - _grabX));
			invalidate();
			return true;

		case MotionEvent.ACTION_UP:
			if (_grabX < 0) {
				return false;
			}
			// Uses the unclamped distance, so a release past the end also counts; the thumb is
			// back at the start before the listener runs.
			boolean complete = x - _grabX >= getMaxOffset();
			_grabX = -1;
			_offset = 0;
			invalidate();
			if (complete && _listener != null) {
				_listener.onSlideComplete(this);
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			_grabX = -1;
			_offset = 0;
			invalidate();
			return true;
		}
		return false;
	}
}
