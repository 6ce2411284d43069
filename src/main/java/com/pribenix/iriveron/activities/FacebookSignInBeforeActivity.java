/*
 * Shows the SNS settings screen, where the user picks Facebook or Weibo, signs in, and then sees
 * the signed-in name and photo. onCreate builds both SDK clients, setCommon wires the two lists
 * and the login and logout buttons, and setSNS chooses the signed-out or signed-in layout from the
 * stored sessions. login() and onActivityResult both branch on selectPosi: 0 goes to Facebook and
 * anything else goes to Weibo SSO, so the selection must not change between starting a login and
 * receiving its result. After a login, the profile is fetched (by an AsyncTask for Facebook, or by
 * a thread plus handler for Weibo), saved through the FacebookManager, and used to build share_msg
 * and the photo. Logout and Weibo token clearing call onCreate(null) to rebuild the whole screen.
 */
package com.pribenix.iriveron.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.manager.FacebookManager;
import com.pribenix.iriveron.utils.HTTPConnection;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.weibo.AccessTokenKeeper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * FacebookSignInBeforeActivity.
 * 
 * 로그인 전 FacebookActivity
 */
public class FacebookSignInBeforeActivity extends BaseActivity {

	/**
	 * Holds two rows. Row 0 opens the share-setting screen and row 1 is the share_flag on/off
	 * toggle.
	 */
	private ListView listView = null;
	private FacebookAdapter listAdapter;
	private ArrayList<String> listAll;

	private RelativeLayout layBefore = null;
	private RelativeLayout layAfter = null;

	private TextView lblUserName;
	private TextView lblUserID;

	private WeiboAuth mWeiboAuth;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	/**
	 * Request code checked in authorizeCallBack. Only results that carry it are passed to the
	 * Weibo SsoHandler.
	 */
	private static final int DEFAULT_AUTH_ACTIVITY_CODE = 32973;// 인증화면
																// requestCode
																// (정수형)

	private SnsAdapter snsAdapter;
	private ListView lvSNS = null;
	private ArrayList<String> listSNS;
	/**
	 * Index of the chosen SNS row: 0 means Facebook and any other value means Weibo. It starts at
	 * 0, changes only on taps in lvSNS, and decides both the login() branch and the
	 * onActivityResult routing.
	 */
	int selectPosi = 0;

	/**
	 * setSNS replaces this with a manager built on the application context, so the instance
	 * created in onCreate is used only until setSNS runs.
	 */
	private FacebookManager f = null;
	private Facebook mFacebook = null;

	/**
	 * Preference key read by FacebookAdapter when drawing row 1 and flipped by that row's button.
	 * Both sides must use the same key.
	 */
	private String key = "share_flag";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_facebook_user);

		String facebookAppId = "YOUR_FACEBOOK_APP_ID";

		mFacebook = new Facebook(facebookAppId);
		f = new FacebookManager(this);
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"http://www.sina.com",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

		((TextView) findViewById(R.id.commonTopTitle))
				.setText(getResources().getString(R.string.sns_title_txt));
		((ImageView) findViewById(R.id.commonTopImg))
				.setImageResource(R.drawable.title_icon_sns);

		// setCommon must run first, because setSNS writes to layBefore, layAfter and lblUserName,
		// which setCommon looks up. Without them those fields are null, and setSNS's catch
		// swallows the resulting exception.
		setCommon();
		setSNS();
	}

	private void setCommon() {

		layBefore = (RelativeLayout) findViewById(R.id.loginBefore);
		layAfter = (RelativeLayout) findViewById(R.id.loginAfter);

		lblUserID = (TextView) findViewById(R.id.lblUserID);
		lblUserName = (TextView) findViewById(R.id.lblUserName);

		// SNS
		listSNS = new ArrayList<String>();

		// Order matters: index 0 is Facebook and 1 is Weibo. This matches the icon choice in
		// SnsAdapter.getView and every branch on selectPosi.
		listSNS.add(getString(R.string.sns_facebook_context));
		listSNS.add(getString(R.string.sns_weibo_context));
		snsAdapter = new SnsAdapter(this, listSNS);

		lvSNS = (ListView) findViewById(R.id.lvSNS);
		lvSNS.setDivider(null);
		lvSNS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Only the choice is recorded and nothing logs in here. notifyDataSetChanged
				// redraws the rows so the check icon moves to the tapped one. Login starts from
				// btnLogin.
				selectPosi = position;
				snsAdapter.notifyDataSetChanged();
			}
		});

		lvSNS.setAdapter(snsAdapter);

		listAll = new ArrayList<String>();

		listAll.add(getString(R.string.share_notification));
		listAll.add(getString(R.string.setup_autoshare));

		listAdapter = new FacebookAdapter(this, listAll);

		listView = (ListView) findViewById(R.id.facebooklist);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Row 0 opens FacebookShareSettingActivity. The only other row, row 1, gets a
				// click handler on its on/off button.
				if (position == 0) {
					Intent intent = new Intent(
							FacebookSignInBeforeActivity.this,
							FacebookShareSettingActivity.class);
					startActivity(intent);
				} else {

					ImageView imgBtn = (ImageView) v
							.findViewById(R.id.btnOnOff);
					// The button handler is attached when the row is tapped, so a tap on the row
					// arms the button, and a later tap on the button itself flips the flag.
					imgBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							boolean isKeyValue;

							// 현재 값을 구한다.
							if (f.getStringPreferencesBoolean(key)) {
								isKeyValue = false;
							} else {
								isKeyValue = true;
							}

							f.setStringPreferencesBoolean(key, isKeyValue);
							if (isKeyValue) {
								((ImageView) v.findViewById(R.id.btnOnOff))
										.setBackgroundResource(R.drawable.controller_btn_on);
							} else {
								((ImageView) v.findViewById(R.id.btnOnOff))
										.setBackgroundResource(R.drawable.controller_btn_off);
							}
						}
					});
				}
			}
		});
		listView.setAdapter(listAdapter);

		// LoginButton
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		Button btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a valid Facebook session, logout runs on a worker thread and logoutTaskProc
				// rebuilds the screen when it finishes. Otherwise only the stored Weibo token is
				// cleared and the screen is rebuilt at once.
				if (f.isSessionValid()) {
					new logoutTaskProc().execute();
				} else {
					AccessTokenKeeper.clear(FacebookSignInBeforeActivity.this);
					// Calling onCreate directly re-inflates the layout, recreates the SDK clients
					// and reruns setCommon and setSNS, which then show the signed-out layout.
					onCreate(null);
				}
			}
		});
	}

	private void setSNS() {

		f = new FacebookManager(this.getApplicationContext());
		// The token is read from storage on every call, so a token just written by AuthListener is
		// seen here.
		mAccessToken = AccessTokenKeeper.readAccessToken(this);

		try {
			// The signed-out layout shows only when neither the Facebook nor the Weibo session is
			// valid. If either is valid, the signed-in layout shows, titled Facebook when the
			// Facebook session is valid and Weibo otherwise.
			ImageView imgUserPhoto = (ImageView) findViewById(R.id.imgUserPhoto);

			/*
			 * 로그인안된경우
			 */
			if (!f.isSessionValid() && (!mAccessToken.isSessionValid())) {
				layAfter.setVisibility(View.GONE);
				layBefore.setVisibility(View.VISIBLE);

				// An alpha of 0 makes the background fully transparent, clearing any photo drawn
				// earlier.
				imgUserPhoto.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
			/*
			 * 이미 로그인 된 경우
			 */
			else {

				if (f.isSessionValid()) {
					((TextView) findViewById(R.id.commonTopTitle))
					.setText("Facebook");
				} else {
					((TextView) findViewById(R.id.commonTopTitle))
							.setText("Weibo");
				}

				layAfter.setVisibility(View.VISIBLE);
				layBefore.setVisibility(View.GONE);

				// This also runs for a Weibo-only session, so mFacebook receives whatever token
				// the manager holds.
				mFacebook.setAccessToken(f.mFacebookAccessToken);

				// 이름
				String name = f.getStringPreferences("auth_name");
				// The name comes from storage, so the label shows whichever path last wrote
				// auth_name: getFacebookId, getFacebookIdTaskProc or the Weibo handler.
				lblUserName.setText(name);

				// ID
				lblUserID.setText("");

				// 이미지
				Drawable d = f.getFacebookImg();
				// When no photo is stored, the previous background is left as it is.
				if (d != null) {
					imgUserPhoto.setBackgroundDrawable(d);
				}

			}
		} catch (Exception e) {
			// Any failure during the layout switch is printed, and the screen keeps whatever state
			// it reached.
			e.printStackTrace();
		}
	}

	private void login() {

		if (selectPosi == 0) {
			// With a valid stored Facebook session, only the token is copied into mFacebook. No
			// profile fetch or layout change follows.
			if (f.isSessionValid()) {
				mFacebook.setAccessToken(f.mFacebookAccessToken);

			} else {
				// Opens Facebook login. The result comes back through onActivityResult into
				// authorizeCallback and then AuthorizeListener.onComplete.
				mFacebook.authorize2(this,
						new String[] { "publish_stream, email" },
						new AuthorizeListener());
			}
		} else {
			Oauth2AccessToken wbToken = this.getAccessToken();
			if (wbToken != null) {
				// A token that is missing, empty or expired starts SSO. A valid token is only
				// kept, and the UI is not updated.
				if (!wbToken.isSessionValid()) {
					ssoAuthLogin();
				} else {
					setAccessToken(wbToken);
				}
			} else {
				// With no token at all, SSO also starts.
				ssoAuthLogin();
			}
		}
	}

	/**
	 * Synchronous form of getFacebookIdTaskProc, running on the calling thread. It requests the
	 * "me" profile, stores name, email and id, downloads the large Graph API picture, switches to
	 * the signed-in layout and builds share_msg. Because it sets views, it has to be called on the
	 * UI thread, so its network calls run there too.
	 */
	public void getFacebookId() {

		String jsonUser = null;
		try {
			// If the request throws, jsonUser stays null and nothing is changed.
			jsonUser = mFacebook.request("me");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (jsonUser == null) {
			return;
		}

		try {
			JSONObject obj = Util.parseJson(jsonUser);

			String name = obj.optString("name");
			String email = obj.optString("email");
			String userId = obj.optString("id");

			f.setStringPreferences("auth_name", name);
			f.setStringPreferences("auth_email", email);
			f.setStringPreferences("auth_id", userId);

			lblUserName.setText(name);
			lblUserID.setText("");

			// 이미지
			try {
				// Reads back the id that was written to storage a few lines earlier.
				userId = f.getStringPreferences("auth_id");
				URL url = new URL("https://graph.facebook.com/" + userId
						+ "/picture?type=large");
				URLConnection conn = url.openConnection();
				conn.connect();
				BufferedInputStream bis = new BufferedInputStream(
						conn.getInputStream());
				Bitmap bm = BitmapFactory.decodeStream(bis);
				bis.close();

				Drawable d = new BitmapDrawable(bm);
				f.setFacebookImg(bm);
				((ImageView) findViewById(R.id.imgUserPhoto))
						.setBackgroundDrawable(d);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// This is reached even when the picture download failed, since the inner block catches
			// that IOException.
			layBefore.setVisibility(View.GONE);
			layAfter.setVisibility(View.VISIBLE);

			// 공유 문구를 셋팅한다.
			String sMsg = getResources().getString(R.string.facebook_message1)
					+ f.getStringPreferences("auth_name")
					+ getResources().getString(R.string.facebook_message2);

			// share_msg is facebook_message1, then the stored name, then facebook_message2. For
			// example, the name "N" gives message1 + "N" + message2.
			f.setStringPreferences("share_msg", sMsg);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FacebookError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the Facebook login dialog result. On success it saves the token, switches the
	 * layout with setSNS, and then fetches the profile in the background. The error and cancel
	 * callbacks do nothing.
	 */
	public class AuthorizeListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			f.mFacebookAccessToken = mFacebook.getAccessToken();
			// The token is saved under access_token before setSNS runs, because setSNS builds a
			// new manager.
			f.setStringPreferences("access_token", f.mFacebookAccessToken);

			setSNS();

			/*
			 * 로그인에 성공하면 getFacebookIdTaskProc()을 수행한다. 페이스북 연동 토큰 값 설정
			 */
			new getFacebookIdTaskProc().execute();
		}

		public void onFacebookError(FacebookError error) {
		}

		public void onError(DialogError e) {
		}

		public void onCancel() {
		}
	}

	/**
	 * 페이스북 ID 가져오는 톡스클래스
	 * 
	 */
	private class getFacebookIdTaskProc extends
			AsyncTask<Void, Bitmap, String> {

		/**
		 * Fetches "me" and the large picture off the UI thread. The bitmap goes to
		 * onProgressUpdate through publishProgress so the photo is set on the UI thread, and the
		 * raw JSON is returned for onPostExecute. A failure after the request still returns the
		 * JSON, so the name can show without a photo.
		 */
		protected String doInBackground(Void... params) {

			String jsonUser = null;
			try {
				jsonUser = mFacebook.request("me");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (jsonUser != null) {
				try {
					JSONObject obj = Util.parseJson(jsonUser);
					String userId = obj.optString("id");

					// 이미지
					URL url = new URL("https://graph.facebook.com/" + userId
							+ "/picture?type=large");
					URLConnection conn = url.openConnection();
					conn.connect();
					BufferedInputStream bis = new BufferedInputStream(
							conn.getInputStream());

					if (bis != null) {
						Bitmap bm = BitmapFactory.decodeStream(bis);
						publishProgress(bm);

						bis.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FacebookError e) {
					e.printStackTrace();
				}
			}

			return jsonUser;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// Only the single bitmap published in doInBackground is read. A null bitmap, from
			// bytes that did not decode as an image, is skipped.
			Bitmap bitmap = values[0];

			if (bitmap != null) {
				Drawable d = new BitmapDrawable(bitmap);

				f.setFacebookImg(bitmap);
				((ImageView) findViewById(R.id.imgUserPhoto))
						.setBackgroundDrawable(d);
			}
		}

		@Override
		protected void onPostExecute(String jsonUser) {
			// A failed request leaves the screen as it is.
			if (jsonUser == null) {
				return;
			}
			try {
				// Parses the JSON a second time, because the views and preferences are updated
				// here on the UI thread, not in doInBackground.
				JSONObject obj = Util.parseJson(jsonUser);

				String name = obj.optString("name");
				String email = obj.optString("email");
				String userId = obj.optString("id");

				f.setStringPreferences("auth_name", name);
				f.setStringPreferences("auth_email", email);
				f.setStringPreferences("auth_id", userId);

				lblUserName.setText(name);
				lblUserID.setText("");

				layBefore.setVisibility(View.GONE);
				layAfter.setVisibility(View.VISIBLE);

				// 공유 문구를 셋팅한다.
				String sMsg = getResources().getString(
						R.string.facebook_message1)
						+ f.getStringPreferences("auth_name")
						+ getResources().getString(R.string.facebook_message2);

				f.setStringPreferences("share_msg", sMsg);

			} catch (JSONException e) {

				e.printStackTrace();
			} catch (FacebookError e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * 로그아웃.
	 */
	private class logoutTaskProc extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Logout runs on the worker thread. onPostExecute then calls onCreate(null) on the UI
			// thread to rebuild the signed-out screen.
			f.logout();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onCreate(null);
		}
	}

	/**
	 * 어답터 클래스.
	 */
	private class FacebookAdapter extends BaseAdapter {
		private List<String> list;
		private LayoutInflater inflater;

		public FacebookAdapter(Context context, List<String> list) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call inflates a fresh row and ignores convertView. Row 0 uses musicmainview_cell
		 * with an arrow icon; other rows use list_item_facebooksharesetting with the on/off
		 * button.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (position == 0) {
				view = inflater
						.inflate(R.layout.musicmainview_cell, parent, false);
			} else {
				view = inflater.inflate(
						R.layout.list_item_facebooksharesetting, parent, false);
			}

			String item = list.get(position);
			if (position == 0) {
				TextView cellTitle = (TextView) view
						.findViewById(R.id.textCellTitle);
				cellTitle.setText(item);

				ImageView keyRight = (ImageView) view
						.findViewById(R.id.imgRightMenu);
				keyRight.setImageResource(R.drawable.list_right_menu_enter2_btn);
			} else {
				TextView settingTitle = (TextView) view
						.findViewById(R.id.lblTitle);
				settingTitle.setText(item);

				// The flag is read at draw time, so every redraw shows the stored value.
				boolean value = f.getStringPreferencesBoolean(key);
				if (value) {
					((ImageView) view.findViewById(R.id.btnOnOff))
							.setBackgroundResource(R.drawable.controller_btn_on);
				} else {
					((ImageView) view.findViewById(R.id.btnOnOff))
							.setBackgroundResource(R.drawable.controller_btn_off);
				}
			}

			return view;

		}
	}

	private class SnsAdapter extends BaseAdapter {

		private List<String> list;
		private LayoutInflater inflater;

		public SnsAdapter(Context context, List<String> list) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Always inflates list_item_sns. Row 0 gets the Facebook icon and subtitle, and every
		 * other row gets the Weibo ones.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = inflater.inflate(R.layout.list_item_sns, parent, false);
			String item = list.get(position);

			TextView snsContext = (TextView) view.findViewById(R.id.snsContext);
			snsContext.setText(item);

			TextView snsTitle = (TextView) view.findViewById(R.id.snsTitle);
			ImageView snsIcon = (ImageView) view.findViewById(R.id.snsIcon);
			if (position == 0) {
				snsIcon.setImageResource(R.drawable.firstsetup_facebook_icon);
				snsTitle.setText(R.string.facebook_subtxt);
			} else {
				snsIcon.setImageResource(R.drawable.firstsetup_weibo_icon);
				snsTitle.setText(R.string.weibo_subtxt);
			}

			// Only the row equal to selectPosi shows list_btn_check_n. For example, after tapping
			// row 1 the Weibo row is checked and row 0 is blank.
			if (selectPosi == position) { // 현재 선택된 포지션 일때 처리
				// 체크 아이콘 변경 처리.
				((ImageView) view.findViewById(R.id.imgRightMenu))
						.setImageResource(R.drawable.list_btn_check_n);
			} else {
				((ImageView) view.findViewById(R.id.imgRightMenu))
						.setImageResource(R.drawable.list_btn_check_blank);
			}
			return view;

		}
	}

	/**
	 * Calls the Weibo users/show endpoint with the app key, token and uid on a new thread. It then
	 * posts what 0 to handler when there is no response, or what 1 carrying the JSON string.
	 * mAccessToken must already be set, which AuthListener does before calling this.
	 */
	public void userInfoCall() {

		Thread thread = new Thread(new Runnable() {
			public void run() {
				String result = HTTPConnection
						.executeGetType("https://api.weibo.com/2/users/show.json?source="
								+ "YOUR_WEIBO_APP_KEY"
								+ "&access_token="
								+ mAccessToken.getToken()
								+ "&uid="
								+ mAccessToken.getUid());

				if (result == null) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendMessage(Message
							.obtain(handler, 1, result));
				}
			}
		});
		thread.start();
	}

	/**
	 * Built while the activity is constructed, so handleMessage runs on the UI thread. The threads
	 * in userInfoCall and userPicCall reach the views only through it. what 0 shows a failure
	 * toast, what 1 stores the Weibo profile and starts the photo download, and what 2 sets the
	 * downloaded photo.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(FacebookSignInBeforeActivity.this,
						"유저정보 가져오기 실패", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String result = (String) msg.obj;
				if (result != null) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						String name = jsonObj.optString("name");
						String userId = jsonObj.optString("id");

						// Unlike the Facebook path, no email is stored here, only name and id.
						f.setStringPreferences("auth_name", name);
						f.setStringPreferences("auth_id", userId);

						lblUserName.setText(name);
						lblUserID.setText("");

						layBefore.setVisibility(View.GONE);
						layAfter.setVisibility(View.VISIBLE);

						// 공유 문구를 셋팅한다.
						String sMsg = getResources().getString(
								R.string.facebook_message1)
								+ f.getStringPreferences("auth_name")
								+ getResources().getString(
										R.string.facebook_message2);

						f.setStringPreferences("share_msg", sMsg);

						// The photo URL comes from profile_image_url in the same response. If that
						// value is malformed, the download thread ends without any message.
						userPicCall(jsonObj.optString("profile_image_url"));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			case 2:
				Drawable photo = (Drawable) msg.obj;
				((ImageView) findViewById(R.id.imgUserPhoto))
						.setBackgroundDrawable(photo);

				break;
			}
		}
	};

	/**
	 * 
	 * <pre>
	 *  사용자 정보 호출실행하는 Thread, Handler
	 * </pre>
	 */
	public void userPicCall(final String stringUrl) {

		// Each step returns early on failure, so the handler receives what 2 only when a bitmap
		// was actually decoded.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				URL url;
				try {
					url = new URL(stringUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return;
				}

				URLConnection conn;

				try {
					conn = url.openConnection();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} catch (NullPointerException e) {
					e.printStackTrace();
					return;
				}

				try {
					conn.connect();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(conn.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (bis != null) {
					Bitmap bm = BitmapFactory.decodeStream(bis);
					if (bm != null) {
						Drawable d = new BitmapDrawable(bm);

						// The bitmap is stored through the manager from this worker thread, while
						// the Drawable is sent to the UI thread as message what 2.
						f.setFacebookImg(bm);
						handler.sendMessage(Message.obtain(handler, 2, d));
					}

					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});

		thread.start();
	}

	public void ssoAuthLogin() {
		// Kept in mSsoHandler because authorizeCallBack must forward the activity result to this
		// same instance. The outcome then arrives in AuthListener.
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	class AuthListener implements WeiboAuthListener {

		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);

			// Only a valid parsed token is saved and followed by setSNS and userInfoCall.
			// Otherwise a toast reports the failure, with any returned code appended.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(
						FacebookSignInBeforeActivity.this, mAccessToken);
				setSNS();
				userInfoCall();
			} else {
				String code = values.getString("code");
				String message = "인증실패";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(FacebookSignInBeforeActivity.this, message,
						Toast.LENGTH_LONG).show();
			}

		}

		public void onCancel() {
			Toast.makeText(FacebookSignInBeforeActivity.this, "인증취소",
					Toast.LENGTH_LONG).show();
		}

		public void onWeiboException(WeiboException e) {
			Toast.makeText(FacebookSignInBeforeActivity.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	public void setAccessToken(Oauth2AccessToken token) {
		// Only replaces the field. Nothing is saved or redrawn.
		mAccessToken = token;
	}

	public Oauth2AccessToken getAccessToken() {
		return mAccessToken;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are routed by the current selectPosi. With Facebook selected, only requestCode
		// 32665 reaches authorizeCallback, whatever the resultCode. With Weibo selected, every
		// result goes to authorizeCallBack.
		if (selectPosi == 0) {
			if (resultCode == Activity.RESULT_OK) {
				// Facebook 인증화면 requestCode
				if (requestCode == 32665) {
					mFacebook.authorizeCallback(requestCode, resultCode, data);

				}
			} else if (requestCode == 32665) {
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			}
		} else {
			authorizeCallBack(requestCode, resultCode, data);
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode == DEFAULT_AUTH_ACTIVITY_CODE) {
			// mSsoHandler is set only in ssoAuthLogin, so this relies on an SSO login having
			// started before a result with this code arrives.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
