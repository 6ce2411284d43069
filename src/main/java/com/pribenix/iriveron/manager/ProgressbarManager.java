/*
 * Drives a horizontal goal bar made of views already inflated inside the given LinearLayout. The
 * constructor looks up the background, complete, normal and average bars and an optional balloon
 * label, then skins them by bar type. setNormalPercent turns a percentage into a pixel width for
 * the normal bar and swaps to the full-width complete bar at 100 or more. For the percent and bpm
 * types it also moves and recolours the balloon so it follows the bar's end. setAveragePercent
 * sizes the average bar the same way, and setClear collapses all three bars to zero width; every
 * width is derived from background.getWidth(), which stays zero until the layout has been
 * measured.
 */
package com.pribenix.iriveron.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

public class ProgressbarManager {

	/**
	 * These type codes pick the drawable set and whether the balloon is used: PERCENT and BPM show
	 * it, BIG and SMALL hide it.
	 */
	public static final int PROGRESS_TYPE_PERCENT = 0;
	public static final int PROGRESS_TYPE_BPM = 1;
	public static final int PROGRESS_TYPE_BIG = 2;
	public static final int PROGRESS_TYPE_SMALL = 3;

	private Context context;
	private LinearLayout layout;
	/**
	 * Intrinsic width of the bar drawable, loaded on the first sizing call and then reused as the
	 * minimum bar width and as the basis of balloon offsets; zero means not loaded yet.
	 */
	private int initWidth = 0;

	private RelativeLayout background;
	private RelativeLayout complete;
	private RelativeLayout normal;
	private RelativeLayout average;

	private RelativeLayout layBalloon;
	private ImageView iconBalloon;
	private TextView txtBalloon;
	private TextView unitBalloon;
	/**
	 * Set in setResource; setNormalPercent positions and colours the balloon only when this is
	 * true.
	 */
	private boolean isBalloon = false;

	public int barType;

	public ProgressbarManager(Context context, LinearLayout layout, int barType) {
		this.context = context;
		this.layout = layout;
		this.barType = barType;
		this.initWidth = 0;
		// Must run here, since every other method dereferences the views it looks up.
		setResource();
	}

	/**
	 * Find Resource from layout
	 */
	private void setResource() {
		// background
		background = (RelativeLayout) this.layout
				.findViewById(R.id.barBackground);
		complete = (RelativeLayout) this.layout.findViewById(R.id.barComplete);
		normal = (RelativeLayout) this.layout.findViewById(R.id.barNormal);
		average = (RelativeLayout) this.layout.findViewById(R.id.barAverage);

		// balloon
		layBalloon = (RelativeLayout) this.layout
				.findViewById(R.id.layoutBalloon);
		iconBalloon = (ImageView) this.layout.findViewById(R.id.iconBalloon);
		txtBalloon = (TextView) this.layout.findViewById(R.id.txtBalloon);
		unitBalloon = (TextView) this.layout.findViewById(R.id.unitBalloon);

		// Font Setting
		unitBalloon.setTypeface(PribenixOnApplication.getInstance()
				.getApplicationTypeface(), Typeface.BOLD_ITALIC);
		unitBalloon.setTextColor(context.getResources().getColor(
				R.color.defaultTextTop));

		// each case layout setting
		switch (barType) {
		case PROGRESS_TYPE_PERCENT:
			// background
			background.setBackgroundResource(R.drawable.info_big_progress_bar_bg);
			complete.setBackgroundResource(R.drawable.info_big_progress_complete_bar);
			normal.setBackgroundResource(R.drawable.info_big_progress_bar);
			average.setBackgroundResource(R.drawable.info_big_progress_average_bar_bg);

			isBalloon = true;
			// balloon
			layBalloon.setVisibility(View.VISIBLE);
			iconBalloon
					.setBackgroundResource(R.drawable.info_graph_goal_percent_ing_mark);
			unitBalloon.setText("%");

			break;
		case PROGRESS_TYPE_BPM:
			// background
			background.setBackgroundResource(R.drawable.info_big_progress_bar_bg);
			complete.setBackgroundResource(R.drawable.info_big_progress_complete_bar);
			normal.setBackgroundResource(R.drawable.info_big_progress_bar);
			average.setBackgroundResource(R.drawable.info_big_progress_average_bar_bg);

			isBalloon = true;
			// balloon
			layBalloon.setVisibility(View.VISIBLE);
			iconBalloon
					.setBackgroundResource(R.drawable.info_graph_goal_bpm_mark);
			unitBalloon.setText("bpm");

			break;
		case PROGRESS_TYPE_BIG:
			// background
			background.setBackgroundResource(R.drawable.info_big_progress_bar_bg);
			complete.setBackgroundResource(R.drawable.info_big_progress_complete_bar);
			normal.setBackgroundResource(R.drawable.info_big_progress_bar);
			average.setBackgroundResource(R.drawable.info_big_progress_average_bar_bg);

			isBalloon = false;
			// balloon
			layBalloon.setVisibility(View.GONE);

			break;
		case PROGRESS_TYPE_SMALL:
			// background
			background.setBackgroundResource(R.drawable.info_progress_bar_bg);
			complete.setBackgroundResource(R.drawable.info_progress_complete_bar);
			normal.setBackgroundResource(R.drawable.info_progress_bar);
			average.setBackgroundResource(R.drawable.info_progress_heartrate_bar);

			isBalloon = false;
			layBalloon.setVisibility(View.GONE);

			break;

		// An unknown type keeps the drawables and balloon visibility from the layout, and
		// isBalloon stays false.
		default:
			break;
		}
	}

	public void setNormalPercent(int percent, int bpm) {

		// A change in text length changes the balloon's width, so it forces a reposition even when
		// the bar is already full.
		int prevLength = txtBalloon.getText().length();
		// 주목표 progress bar
		if (barType == PROGRESS_TYPE_PERCENT) {
			// percent setting
			int maxLength = percent < 10 ? 2 : Integer.toString(percent)
					.length();
			// maxLength is 2 below 10 and the digit count otherwise, so 5 is shown as "05" while
			// 42 stays "42".
			txtBalloon.setText(PribenixOnApplication.lPad(percent + "", maxLength, "0"));

		} else if (barType == PROGRESS_TYPE_BPM) {
			if (bpm == -1)
				txtBalloon.setText("--");
			else
				txtBalloon.setText(bpm + "");
		}

		// percent -> width 계산
		// 최초 백그라운드 백분율은 디폴트 이미지 사이즈 이용. 그 후의 백분율 계산은 Background레이아웃의 width와 비율로
		// 계산.
		// 100%이상에 대해서는 complete bar가 띄워지며 이때 normal bar width는 0이 됨.
		if (percent < 100 || complete.getWidth() != background.getWidth()
				|| txtBalloon.getText().length() != prevLength) {

			// Sizing is skipped only when percent is 100 or more, the complete bar already spans
			// the background and the text length is unchanged, so nothing visible would move.
			if (initWidth == 0) {
				if (barType == PROGRESS_TYPE_SMALL) {
					// SMALL measures the small bar drawable; every other type uses the big one.
					initWidth = context.getResources()
							.getDrawable(R.drawable.info_progress_bar)
							.getIntrinsicWidth();
				} else {
					initWidth = context
							.getResources()
							.getDrawable(R.drawable.info_big_progress_bar)
							.getIntrinsicWidth();
				}
			}

			int layoutWidth = background.getWidth();

			// Only the space beyond initWidth scales with percent, capped at 100; with background
			// 500, initWidth 40 and percent 50 this gives 460*50/100 = 230, so width is 270.
			int balloonWidth = (layoutWidth - initWidth) * Math.min(percent,	100) / 100;
			int width = initWidth + balloonWidth;

			// At 100 or more normal shrinks to zero and complete fills the parent; below 100 it is
			// the other way round.
			if (percent >= 100) {
				normal.setLayoutParams(new RelativeLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT));
				complete.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			} else {
				normal.setLayoutParams(new RelativeLayout.LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				complete.setLayoutParams(new RelativeLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT));
			}

			// margin setting
			if (isBalloon) {
				// gapWidth is subtracted from the bar end so the balloon's pointer lands near it;
				// each percent range uses its own balloon background and offset.
				int gapWidth = 0;

				if (percent < 10) {
					// 0~9%
					layBalloon
							.setBackgroundResource(R.drawable.info_graph_goal_percent_0_9);
					// For 0 to 9 the offset is a quarter of initWidth, e.g. 10 when initWidth is
					// 40.
					gapWidth = initWidth / 4;

				} else if (percent < 91) {
					// 10~90%
					layBalloon
							.setBackgroundResource(R.drawable.info_graph_goal_percent_10_90);
					// For 10 to 90, half the balloon's width is added so it centres on the bar
					// end; getWidth returns the size from the last layout pass, not from the
					// background just set.
					gapWidth = (initWidth / 4) + (layBalloon.getWidth() / 2);

				} else {
					// 91~
					layBalloon
							.setBackgroundResource(R.drawable.info_graph_goal_percent_91_100);

					// Only the PERCENT type at 100 or more adds the quarter of initWidth; other
					// cases from 91 up offset by the balloon's width alone, putting its right edge
					// at the bar end.
					if (percent >= 100 && barType == PROGRESS_TYPE_PERCENT) {
						gapWidth = (initWidth / 4) + layBalloon.getWidth();
					} else {
						gapWidth = layBalloon.getWidth();
					}

				}

				// margin setting
				ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
						layBalloon.getLayoutParams());
				// Continuing the example at 50 percent with a 60-pixel balloon: gap is 10 + 30 =
				// 40, so the left margin is 270 - 40 = 230.
				margin.leftMargin = width - gapWidth;
				Log.d(null, "devuser percent:" + percent
						+ "normal.getWidth():" + normal.getWidth() + " - gapWidth:" + gapWidth + " / width:" + width);
				// Built from the margin copy, so the balloon keeps its width and height and takes
				// the new left margin.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						margin);
				layBalloon.setLayoutParams(layoutParams);

				// mark is complete and font color is orange or complete.
				if (barType == PROGRESS_TYPE_PERCENT) {
					// PERCENT switches mark and text colour at 100; BPM always uses the bpm mark
					// in green.
					if (percent >= 100) {
						iconBalloon
								.setBackgroundResource(R.drawable.info_graph_goal_percent_complete_mark);
						txtBalloon.setTextColor(context.getResources()
								.getColor(R.color.complete));
					} else {
						iconBalloon
								.setBackgroundResource(R.drawable.info_graph_goal_percent_ing_mark);
						txtBalloon.setTextColor(context.getResources()
								.getColor(R.color.orange));
					}
				} else if (barType == PROGRESS_TYPE_BPM) {
					iconBalloon
							.setBackgroundResource(R.drawable.info_graph_goal_bpm_mark);
					txtBalloon.setTextColor(context.getResources().getColor(
							R.color.green));
				}
			}
		}
	}

	/**
	 * Zero hides the average bar; otherwise the width uses the same formula as setNormalPercent
	 * but without the cap, so 150 with background 500 and initWidth 40 gives 40 + 690 = 730.
	 */
	public void setAveragePercent(int percent){
		if( percent == 0 ){
			average.setVisibility(View.GONE);
		} else {
			average.setVisibility(View.VISIBLE);
			// Falls back to the big drawable's width whatever the bar type, if setNormalPercent
			// has not loaded it yet.
			if (initWidth == 0) {
				initWidth = context
						.getResources()
						.getDrawable(R.drawable.info_big_progress_bar)
						.getIntrinsicWidth();
			}

			int layoutWidth = background.getWidth();
			int balloonWidth = (layoutWidth - initWidth) * percent / 100;
			
			int width = initWidth + balloonWidth;
			average.setLayoutParams(new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		}
		
	}
	
	/**
	 * Only the widths are reset; balloon text, position and the average bar's visibility stay as
	 * they were.
	 */
	public void setClear() {
		normal.setLayoutParams(new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
		complete.setLayoutParams(new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
		average.setLayoutParams(new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
	}
}
