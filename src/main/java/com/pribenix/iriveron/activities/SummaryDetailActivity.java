/*
 * Shows one stored workout in a six-page swipe view, where page 0 is a map and pages 1 to 5 are
 * graphs, with a row of six indicators marking the current page. onCreate loads the workout by the
 * id passed in the intent, then builds the pager and its adapter. It also sets up a share button
 * that posts the workout through Facebook or Weibo, whichever session is valid, with Facebook
 * checked first. addMapViewToHost and removeMapViewFromHost lend one MapView, created in onCreate,
 * to whichever FrameLayout asks for it, so the view moves between hosts instead of being
 * recreated. The activity stores itself in a static field that the adapter reads when it builds
 * graph pages.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.fragments.SummaryDetailGraphFragment;
import com.pribenix.iriveron.fragments.SummaryDetailMapFragment;
import com.pribenix.iriveron.manager.FacebookManager;
import com.pribenix.iriveron.views.ScrollerAwareViewPager;
import com.j256.ormlite.dao.Dao;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.weibo.AccessTokenKeeper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SummaryDetailActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Set in onCreate to the latest instance; the static nested adapter has no reference to the
	 * activity, so it reads this to pass a Context to the graph fragments.
	 */
	static Context context;
	/**
	 * Pager position of the map page; the adapter and onPageSelected both branch on it, and every
	 * other position is a graph page.
	 */
	private static final int MAP_PAGE = 0;
	private ScrollerAwareViewPager pager;
	private RunModePagerAdapter adapter = null;
	private MapView mapView = null;
	/**
	 * FrameLayout that holds mapView now, or null; addMapViewToHost uses it to detach the view
	 * before giving it to a new host.
	 */
	private FrameLayout currentMapViewParent;
	private Workout workout = null;
	private List<View> indicators = null;
	private Button sharebutton;
	// 新浪微博
	private IWeiboShareAPI			 	mWeiboShareAPI = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary_detail);
		context = this;
		
		// The share API is made up front so the share button can use it; when the Weibo app is
		// missing, a listener shows a toast if the user cancels the download prompt.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() { 
				@Override
				public void onCancel() {
					Toast.makeText(SummaryDetailActivity.this, "웨이보 다운 취소", Toast.LENGTH_SHORT).show();
				}
			});			
		}
		
		TextView commonTopTitle = (TextView)findViewById(R.id.commonTopTitle);
		commonTopTitle.setText(getResources().getString(R.string.history_detail_title));
		ImageView commonTopImg = (ImageView)findViewById(R.id.commonTopImg);
		commonTopImg.setImageResource(R.drawable.title_icon_details);

		Dao<Workout, Integer> workoutDao = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao();

		// The id comes from the launching intent and is 0 without the extra; queryForId can then
		// return null, which is why the share handler checks workout before uploading.
		int workoutId = getIntent().getIntExtra("workout_id", 0);

		try {
			workout = workoutDao.queryForId(workoutId);
			
			// Six indicator views, one per adapter page, in page order; onPageSelected enables the
			// one whose index equals the selected page.
			indicators = new ArrayList<View>();
			indicators.add(findViewById(R.id.imgPage1));
			indicators.add(findViewById(R.id.imgPage2));
			indicators.add(findViewById(R.id.imgPage3));
			indicators.add(findViewById(R.id.imgPage4));
			indicators.add(findViewById(R.id.imgPage5));
			indicators.add(findViewById(R.id.imgPage6));

			pager = (ScrollerAwareViewPager) findViewById(R.id.run_details_pager);
			pager.setOnPageChangeListener(this);
			adapter = new RunModePagerAdapter(getSupportFragmentManager(), workout);
			pager.setAdapter(adapter);
			// Called directly so the indicators and the map-page controls match page 0 before the
			// first swipe.
			onPageSelected(0);

			pager.setIsMapView(true);
			// One MapView is created here and lent to map hosts through addMapViewToHost; it is
			// only created when the query did not throw.
			this.mapView = new MapView(this, getString(R.string.mapApiKey));

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		((Button) findViewById(R.id.btn_graph)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The graph button jumps to page 1, the first graph page; it is only visible while
				// the map page is selected.
				pager.setCurrentItem(1);
				onPageSelected(1);
			}
		});
		
		
		sharebutton = (Button)findViewById(R.id.sharebutton);
		
		FacebookManager f = new FacebookManager(getApplicationContext());
		Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(this);
		String btnText;

		// The label is chosen once here: Facebook wins when both sessions are valid, Weibo comes
		// next, and otherwise the label asks the user to log in.
		if(f.isSessionValid() || mAccessToken.isSessionValid())
		{
			if(f.isSessionValid())
			{
				btnText = getResources().getString(R.string.setup_fitnesstest_shareonfacebook);
			}
			else 
			{
				btnText = getResources().getString(R.string.setup_fitnesstest_shareonweibo);
			}
		}
		else
		{
			btnText = getResources().getString(R.string.setup_fitnesstest_sharelogin);
		}
		
		sharebutton.setText(btnText);
		sharebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Sessions are read again on every click, since the user may log in or out
					// after the label was set; the same Facebook-first order applies.
					FacebookManager f = new FacebookManager(context);
					Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(SummaryDetailActivity.this);

					if(f.isSessionValid() || mAccessToken.isSessionValid())
					{
						if(f.isSessionValid())
						{
							if(workout != null)
								f.uploadWorkout(workout); 
						}
						else 
						{
							try{
								
								// checkEnvironment(true) gates the upload, and registerApp runs
								// before uploadWorkoutWeibo; a WeiboShareException from either
								// call is reported in a long toast with its message.
								if(mWeiboShareAPI.checkEnvironment(true))
								{
									mWeiboShareAPI.registerApp();
									
									if(workout != null) {
										f.uploadWorkoutWeibo(workout, mWeiboShareAPI);
									}
								}
								
							}catch(WeiboShareException e) {
								e.printStackTrace();
								Toast.makeText(SummaryDetailActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{	
						// With no valid session, a cancelable dialog asks the user to log in; its
						// OK button has an empty handler and only closes the dialog.
						AlertDialog aDlg = new AlertDialog.Builder(SummaryDetailActivity.this)
						.setMessage(context.getString(R.string.login_check))
						.setCancelable(true)
						.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
						aDlg.show();
					}
				
			}
		});
	}
	
	
	
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int selected) {
		// Only the indicator at the selected index is enabled; with 6 indicators and 6 pages,
		// every page has one.
		for (int i = 0; i < indicators.size(); i++) {
			View v = indicators.get(i);
			v.setEnabled(i == selected);
		}

		// On the map page the pager is told it shows a map with scroll id 0, and the graph button,
		// both shadows and the indicator background are shown; graph pages pass R.id.scroller and
		// hide those views.
		if (selected == MAP_PAGE) {
			pager.setIsMapView(true);
			pager.setScrollId(0);
			((Button) findViewById(R.id.btn_graph)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.img_ShadowTop)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.img_ShadowBottom)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.pager_indicator)).setBackgroundResource(R.drawable.navigation_bg);
		} else {
			pager.setIsMapView(false);
			pager.setScrollId(R.id.scroller);
			((Button) findViewById(R.id.btn_graph)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.img_ShadowTop)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.img_ShadowBottom)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.pager_indicator)).setBackgroundDrawable(null);
		}
	}

	/**
	 * A View can have only one parent, so the map is removed from its previous host before being
	 * added to the new one; index 0 places it under the host's other children. Returns the shared
	 * MapView.
	 */
	public MapView addMapViewToHost(FrameLayout host) {
		if (this.currentMapViewParent != null) {
			this.currentMapViewParent.removeView(mapView);
		}

		this.currentMapViewParent = host;
		host.addView(this.mapView, 0);
		return this.mapView;
	}

	public void removeMapViewFromHost(FrameLayout host) {
		// currentMapViewParent is cleared even if host was not the current parent, so the next
		// addMapViewToHost call skips the detach step.
		host.removeView(this.mapView);
		// Clear the parent since we've removed it
		this.currentMapViewParent = null;
	}

	/**
	 * PagerAdapter for Map Page and Summary Page
	 * 
	 */
	public static class RunModePagerAdapter extends FragmentPagerAdapter {
		/**
		 * One map page plus five graph pages; this must match the six indicator views collected in
		 * onCreate.
		 */
		public final int SUMMARY_PAGE_COUNT = 6;
		Workout workout;

		public RunModePagerAdapter(FragmentManager fm, Workout workout) {
			super(fm);
			this.workout = workout;
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 gets a map fragment; positions 1 to 5 each get a graph fragment that is
			// passed its own position.
			if (position == MAP_PAGE) {
				return SummaryDetailMapFragment.newInstance(this.workout);
			} else {
				return SummaryDetailGraphFragment.newInstance(position, this.workout, SummaryDetailActivity.context);
			}
		}

		@Override
		public int getCount() {
			return SUMMARY_PAGE_COUNT;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Pages are kept; nothing is destroyed here
		}

	}

}
