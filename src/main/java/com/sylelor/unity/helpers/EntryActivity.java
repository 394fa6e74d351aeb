/*
 * Forwards its own launch to another activity and then closes. The target is named by this
 * activity's manifest meta-data key sylelor.unityhelper.target, or is UnityPlayerActivity when no
 * target is given.
 */
package com.sylelor.unity.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class EntryActivity extends Activity 
{
	private String mTargetActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mTargetActivity is read from this activity's meta-data in AndroidManifest.xml
		try {
			ComponentName component = new ComponentName(this, this.getClass());
			ActivityInfo info = getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);

			Bundle meta_data = info.metaData;
			if (meta_data != null) {
				mTargetActivity = meta_data.getString("sylelor.unityhelper.target");
			}
		}
        catch (PackageManager.NameNotFoundException e) {
        }
        
        // Also reached when the meta-data is missing or the lookup failed.
        if (mTargetActivity == null) {
        	mTargetActivity = UnityPlayerActivity.class.getName();
        }
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		try {
			final Intent intent = new Intent(this, Class.forName(mTargetActivity));
			Intent launchIntent = this.getIntent();
			if (launchIntent != null) {
				Bundle bundle = launchIntent.getExtras();
				String action = launchIntent.getAction();

				if (action != null) {
					// The incoming action is kept as the intent_action extra, because the new
					// intent's own action stays unset.
					intent.putExtra("intent_action", action);
				}

				if (bundle != null) {
					intent.putExtras(bundle);
				}
			}

			startActivity(intent);
		}
		catch (ClassNotFoundException e) {	
			Log.e("EntryActivity", "No target activity " + mTargetActivity, e);
		}

		// finish runs even when the class isn't found, so this activity never stays open.
		finish();
	}
}
