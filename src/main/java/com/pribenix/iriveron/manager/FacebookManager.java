/*
 * Shares a workout summary as plain text, either as a post to the user's Facebook feed or as a
 * Weibo message. It also keeps the Facebook access token and the per-item share flags in a private
 * SharedPreferences file. uploadWorkout and uploadWorkoutWeibo each show a confirm dialog whose
 * positive button calls sharedFeed or sharedFeedWeibo. Both build the same text: the saved
 * share_msg followed by one line for each key in PribenixOnApplication.facebookShareSetting whose
 * flag is on. sharedFeed posts on a background thread through feedMsg and hands the result code to
 * the handler, which shows a toast and dismisses the progress dialog.
 */
package com.pribenix.iriveron.manager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class FacebookManager {
	
	/**
	 * Name of the private preferences file that holds access_token, share_msg and the boolean
	 * share flags.
	 */
	private static final String SESSION_KEY = "facebook-session";
	
	/**
	 * Static and reassigned by every constructor call, so all instances read and write through the
	 * preferences opened by the most recently built manager.
	 */
	private static SharedPreferences prefs;

	private Facebook mFacebook;
	/**
	 * Created lazily by sharedFeed and set back to null by the handler after each post, so every
	 * share after a finished one builds a new dialog.
	 */
	private ProgressDialog progressDialog;

	private Context context;
	
	/**
	 * An empty string means "not logged in"; sharedFeed, uploadWorkout and logout test for ""
	 * rather than null, and the constructor's default of "" keeps it non-null.
	 */
	public String mFacebookAccessToken;
	
	/**
	 * Bound to the thread that constructs the manager; the posting thread only calls
	 * sendEmptyMessage, so the Toast and dismiss run on that thread, and msg.what carries
	 * feedMsg's 0/1/2 result.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		 @Override
	     public void handleMessage(Message msg) 
		 {
			 switch (msg.what) 
			 {
			 	case 0:	// 공유 실패
			 		Toast.makeText(context, 
			 			context.getString(R.string.share_fail),
			 			Toast.LENGTH_LONG).show();
			 		break;
			 	case 1:	// 공유 성공
			 		Toast.makeText(context, 
				 		context.getString(R.string.share_success),
				 		Toast.LENGTH_LONG).show();
			 		break;
			 	case 2:	// 중복 공유 실패
			 		Toast.makeText(context, 
			 			context.getString(R.string.share_duplicate),
			 			Toast.LENGTH_LONG).show();
			 		break;
			 }
			 
			 // dismiss can throw if the dialog's window is already gone; finally clears the
			 // reference either way so the next sharedFeed creates a fresh dialog.
			 if(progressDialog != null)
			 {
				 try
				 {
					 progressDialog.dismiss();
				 }
				 catch(Exception e)
				 {
				 }
				 finally
				 {
					 progressDialog = null;
				 }
			 }
		 }
	};
	
	public FacebookManager(Context context) 
	{
		this.context = context;
		
		// Must run before the token is read, because getStringPreferences goes through this static
		// field.
		prefs = context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
		mFacebookAccessToken = getStringPreferences("access_token");
		
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        // Restores the saved token so isSessionValid can report a session from an earlier run
        // without a new login.
        mFacebook.setAccessToken(mFacebookAccessToken);
	}
	
	public void setStringPreferences(String key, String value)
    {
		SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        ed.commit();
    }
    
    public String getStringPreferences(String key)
    {
    	return prefs.getString(key, "");
    }

    public void setStringPreferencesBoolean(String key, boolean value)
    {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }
    
    /**
     * Only "share_flag" defaults to false; every other key, including each facebookShareSetting
     * key, defaults to true, so an item the user never toggled is included in the shared text.
     */
    public boolean getStringPreferencesBoolean(String key)
    {
    	return ("share_flag".equals(key)) ? prefs.getBoolean(key, false)
    			: prefs.getBoolean(key, true);
    }
    
    /**
     * Encodes the bitmap as PNG, for which the quality value of 100 has no effect, and overwrites
     * facebook_img.png in the app's private files directory; any write error is swallowed.
     */
    public void setFacebookImg(Bitmap img)
    {
        // Need to compress the image
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        // Save the image in internal memory
        try 
        {
            FileOutputStream fos = context.openFileOutput("facebook_img.png", Context.MODE_PRIVATE);
            fos.write(byteArray);
            fos.close();
        } 
        catch (Exception e) {}
    }
    
    /**
     * Returns null when facebook_img.png is missing or unreadable, since the thrown exception is
     * swallowed and d keeps its initial value.
     */
    public Drawable getFacebookImg()
    {
        Drawable d = null;
        try 
        {
            // If the image is saved in the internal memory
            // Get the image
            FileInputStream fis = context.openFileInput("facebook_img.png");
            Bitmap bm = BitmapFactory.decodeStream(fis);
            
            d = new BitmapDrawable(bm);
            
            fis.close();
        } 
        catch (Exception e) {}
        
        return d;
    }
    
    /**
     * File.delete reports a missing file by returning false, so calling this when no image was
     * saved is harmless.
     */
    public void deleteFacebookImg()
    {
        try 
        {
            File fi = new File(context.getFilesDir(), "facebook_img.png");

            // Delete the image
            fi.delete();
        } catch (Exception e) { }
    }
    
    /**
     * Does nothing while no token is stored; after the SDK logout it clears the whole preferences
     * file, so share_msg and every share flag also return to their defaults, and then removes the
     * cached image. If mFacebook.logout throws, the preferences and image are left as they were
     * and only the message is logged.
     */
    public void logout() 
    {         
        if (!mFacebookAccessToken.equals("")) 
        {
            try 
            {
            	mFacebook.logout(context);
            	
            	setStringPreferences("access_token", "");
            	mFacebookAccessToken = "";
            	
            	SharedPreferences.Editor ed = prefs.edit();
            	ed.clear();
            	ed.commit();
            	
            	deleteFacebookImg();
            	
            } 
            catch (Exception e) 
            {
            	String sErrMsg = e.getMessage();
                if (sErrMsg != null) {
                    Log.d("cha",sErrMsg);
                }
            }
        }
    }
    
    /**
     * Delegates to the SDK, which judges the token set in the constructor or by a later login.
     */
    public boolean isSessionValid() 
    {
        return mFacebook.isSessionValid();
    }
    
    /**
     * The token is checked when the share button is pressed, not when the dialog is built; with no
     * token a login alert appears and the confirm dialog is left open.
     */
    public void uploadWorkout(final Workout workout)
    {
    	AlertDialog aDlg = new AlertDialog.Builder(context)
    			.setMessage(context.getString(R.string.facebook_share))
    			.setCancelable(true)
    			.setPositiveButton(context.getString(R.string.share), new DialogInterface.OnClickListener() 
    			{
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) 
    				{
    					if(mFacebookAccessToken.equals(""))
    					{
    						PribenixOnApplication.showAlert(context.getString(R.string.login_check), context);	
    					}
    					else
    					{
    						dialog.dismiss();
    						sharedFeed(workout);
    					}
    				}
    			})
    			.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) 
    				{
    					dialog.dismiss();
    				}
    			})
    			.create();
    			aDlg.show();
    }
    
    /**
     * Unlike uploadWorkout there is no login check here; the confirm button always goes on to
     * sharedFeedWeibo with the caller's Weibo API object.
     */
    public void uploadWorkoutWeibo(final Workout workout, final IWeiboShareAPI mWeiboShareAPI)
    {
    	AlertDialog aDlg = new AlertDialog.Builder(context)
    			.setMessage(context.getString(R.string.weibo_share))
    			.setCancelable(true)
    			.setPositiveButton(context.getString(R.string.share), new DialogInterface.OnClickListener() 
    			{
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) 
    				{
    					dialog.dismiss();
    					sharedFeedWeibo(workout, mWeiboShareAPI);
    				}
    			})
    			.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) 
    				{
    					dialog.dismiss();
    				}
    			})
    			.create();
    			aDlg.show();
    }
    
    /**
     * Formats each workout value as a value/unit pair through WorkoutManager.getFormatValue,
     * builds the share text, shows the progress dialog and posts off the calling thread. Because
     * it shows a dialog, it must be called from a thread that can show UI.
     */
    public void sharedFeed(Workout workout) 
    {
    	if(!mFacebookAccessToken.equals(""))
    	{
    		WorkoutManager wm = new WorkoutManager(context);
    		
    		String recordDis[] = wm.getFormatValue(WorkoutManager.WorkoutVal.distance, workout);	
    		String recordTime[] = wm.getFormatValue(WorkoutManager.WorkoutVal.time, workout);
    		String recordCal[] = wm.getFormatValue(WorkoutManager.WorkoutVal.calories, workout);
    		String recordAvgPace[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgpace, workout);
    		String recordAvgSpeed[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgspeed, workout);
    		// For heart rate only the formatted number is kept and the unit is forced to "bpm".
    		String avgHeartRate[] = { wm.getFormatValue(WorkoutManager.WorkoutVal.avgbpm, workout)[0], "bpm" };
    		String recordAvgElevation[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgelevation, workout);
    		String recordAvgCadence[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgcadence, workout);
    		
    		// Titles pick entries of type_of_information out of order so that index i matches
    		// sMsgValue[i]. Both arrays must follow the order of
    		// PribenixOnApplication.facebookShareSetting, and that array may hold at most eight
    		// keys.
    		String sMsgValueTitle[] = new String[]{
    				context.getResources().getStringArray(R.array.type_of_information)[1], 
    				context.getResources().getStringArray(R.array.type_of_information)[3],
                    context.getResources().getStringArray(R.array.type_of_information)[2],
                    context.getResources().getStringArray(R.array.type_of_information)[0],
                    context.getString(R.string.pace),
                    context.getString(R.string.speed),
                    context.getString(R.string.elevation),
					context.getString(R.string.cadence)};
    		
    		String sMsgValue[][] = new String[][]{
    				recordDis,
    				recordTime,
    				recordCal,
    				avgHeartRate,
    				recordAvgPace,
    				recordAvgSpeed,
    				recordAvgElevation,
					recordAvgCadence};
    				
    		
    		String keys[] = PribenixOnApplication.facebookShareSetting;
    		// Starts from the user's saved message, "" when none was saved. Example: if only the
    		// keys at i = 0 and i = 4 are on, two lines are appended, "title : valueunit" for
    		// distance and "title : avg valueunit" for pace, where avg is R.string.avg.
    		String sShareInfo = getStringPreferences("share_msg");
    		for(int i=0; i<keys.length;i++)
    		{
    			if(getStringPreferencesBoolean(keys[i]))
    			{
    				// Indices 0 to 2 (distance, time, calories) are totals; index 3 and up are
    				// averages and get the avg label and a space before the value.
    				if(i<3)
    				{
    					sShareInfo += "\n" + sMsgValueTitle[i] + " : " + sMsgValue[i][0] + sMsgValue[i][1];
    				}
    				else
    				{
    					sShareInfo += "\n" + sMsgValueTitle[i] + " : " + context.getString(R.string.avg)
    								+ " " + sMsgValue[i][0] + sMsgValue[i][1];
    				}
    			}
    		}
    		
    		// The anonymous Runnable can only capture a final variable, and sShareInfo is
    		// reassigned in the loop.
    		final String sShareInfo2 = sShareInfo;
    		
    		// Reuses a dialog still left from a share in flight instead of stacking a second one.
    		if(progressDialog == null)
    		{
    			progressDialog = new ProgressDialog(context);
    			progressDialog.setIndeterminate(true);
    			progressDialog.setMessage(context.getString(R.string.sharing));
    		}
    		
    		if(!progressDialog.isShowing())
	        {
    			progressDialog.show();
	        }
    		
    		// The feed request is a blocking network call, so it runs on its own thread; the
    		// handler carries the result back.
    		new Thread(new Runnable()
            {
                public void run()
                {
                	int result = feedMsg(sShareInfo2);             

                    handler.sendEmptyMessage(result);
                }
            }).start();
    	}
    	else
    	{
    		PribenixOnApplication.showAlert(context.getString(R.string.login_check), context);	
    	}
    }
    
    /**
     * Blocking post that returns true unless the raw response text contains "error" anywhere; an
     * exception from the request also gives false.
     */
    public boolean feed(String sShareInfo) 
    {
    	boolean isShared = false;
    	try 
        {               
            Bundle params = new Bundle();
    		params.putString("message", sShareInfo);
    		String response = mFacebook.request("me/feed",
    				params,
    				"POST");
    		
    		if (response.contains("error")) 
    		{ 
    			isShared = false;
    		} 
    		else 
    		{
    			isShared = true;
    		}
        }
        catch(Exception e)
        {
        	
        }
    	
    	return isShared;
    }
    
    /**
     * Blocking post whose codes match the handler: 1 when the request and parseJson return without
     * throwing, 2 when a FacebookError message contains "#506" (shown as the share_duplicate
     * toast), and 0 for any other failure.
     */
    public int feedMsg(String sShareInfo) 
    {
    	int result = 0;
    	Bundle params = new Bundle();
    	params.putString("message", sShareInfo);
    	
    	try 
    	{    		
    		JSONObject object = Util.parseJson(mFacebook.request("me/feed",
                    params,
                    "POST"));

    		if(object != null)
    		{
    			Log.i(this.getClass().getName(), "feed result ==> " + object.toString());
    		}
    		
    		result = 1;
    	} 
    	catch (FacebookError e) 
    	{
    	    e.printStackTrace();
    	    String message = e.getMessage();
    		if(message != null && message.contains("#506"))
    	    {
    			result = 2;
    	    }
    	} 
    	catch (Exception e) 
    	{
    	    e.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Builds the same text as sharedFeed, with no login check, no progress dialog and no result
     * toast, and hands a text-only message to the Weibo API on a new thread.
     */
    public void sharedFeedWeibo(Workout workout, IWeiboShareAPI mWeiboShareAPI) 
    {
    	WorkoutManager wm = new WorkoutManager(context);
		
		String recordDis[] = wm.getFormatValue(WorkoutManager.WorkoutVal.distance, workout);	
		String recordTime[] = wm.getFormatValue(WorkoutManager.WorkoutVal.time, workout);
		String recordCal[] = wm.getFormatValue(WorkoutManager.WorkoutVal.calories, workout);
		String recordAvgPace[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgpace, workout);
		String recordAvgSpeed[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgspeed, workout);
		String avgHeartRate[] = { wm.getFormatValue(WorkoutManager.WorkoutVal.avgbpm, workout)[0], "bpm" };
		String recordAvgElevation[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgelevation, workout);
		String recordAvgCadence[] = wm.getFormatValue(WorkoutManager.WorkoutVal.avgcadence, workout);
		
		String sMsgValueTitle[] = new String[]{
				context.getResources().getStringArray(R.array.type_of_information)[1], 
				context.getResources().getStringArray(R.array.type_of_information)[3],
                context.getResources().getStringArray(R.array.type_of_information)[2],
                context.getResources().getStringArray(R.array.type_of_information)[0],
                context.getString(R.string.pace),
                context.getString(R.string.speed),
                context.getString(R.string.elevation),
				context.getString(R.string.cadence)};
		
		String sMsgValue[][] = new String[][]{
				recordDis,
				recordTime,
				recordCal,
				avgHeartRate,
				recordAvgPace,
				recordAvgSpeed,
				recordAvgElevation,
				recordAvgCadence};
				
		
		String keys[] = PribenixOnApplication.facebookShareSetting;
		String sShareInfo = getStringPreferences("share_msg");
		for(int i=0; i<keys.length;i++)
		{
			if(getStringPreferencesBoolean(keys[i]))
			{
				if(i<3)
				{
					sShareInfo += "\n" + sMsgValueTitle[i] + " : " + sMsgValue[i][0] + sMsgValue[i][1];
				}
				else
				{
					sShareInfo += "\n" + sMsgValueTitle[i] + " : " + context.getString(R.string.avg)
								+ " " + sMsgValue[i][0] + sMsgValue[i][1];
				}
			}
		}
		
        //新浪微博发纯文本微博
		TextObject textObject = new TextObject();
        textObject.text = sShareInfo;
        
        new Thread(new Runnable()
        {
            public void run()
            {
            	SendMessageToWeiboRequest request = null;
                if (mWeiboShareAPI.isWeiboAppSupportAPI())
                {
                    WeiboMessage weiboMessage = new WeiboMessage();
                    weiboMessage.mediaObject = textObject;

                    //新浪微博提供SendMessageToWeiboRequest构造对象用于文本微博分享
                    request = new SendMessageToWeiboRequest();
                    // The current time in milliseconds serves as the transaction id for this
                    // request.
                    request.transaction = String.valueOf(System.currentTimeMillis());
                    request.message = weiboMessage;
                }
                mWeiboShareAPI.sendRequest(request);
            }
        }).start();
    }
}
