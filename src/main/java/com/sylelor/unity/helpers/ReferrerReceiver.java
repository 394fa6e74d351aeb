/*
 * Forwards a received broadcast, an install referrer according to its log text, to the receivers
 * listed in this receiver's manifest meta-data. Each meta-data entry whose key starts with
 * "forward." names a BroadcastReceiver class, which is created by reflection and given the same
 * context and intent. AppsFlyer gets special handling: the first digit of its build number decides
 * between its getInstance object and a new instance. Failures are caught for each class
 * separately, so one bad entry does not stop the others.
 */
package com.sylelor.unity.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class ReferrerReceiver extends BroadcastReceiver {
	private static final String APPSFLYER_CLASS_NAME = "com.appsflyer.AppsFlyerLib";
	private static final String APPSFLYER_BUILD_NUMBER_NAME = "SERVER_BUILD_NUMBER";
	private static final boolean DEBUG = false;
	
    protected static void Log(int priority, String msg) {
    }

	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Uses getClass(), so a subclass reads the meta-data registered for its own receiver
			// entry.
			ComponentName comp = new ComponentName(context, getClass());
			
			PackageManager pm = context.getPackageManager();
			ActivityInfo ai = pm.getReceiverInfo(comp, PackageManager.GET_META_DATA);
			
			// metaData is null when the receiver declares none, and then nothing is forwarded.
			Bundle bundle = ai.metaData;
	
		    if (bundle != null) {
		        Set<String> keys = bundle.keySet();
		        // The forwarding order follows the bundle's key set, and this code sets no order.
		        for (String key : keys) {
		            if (key.startsWith("forward.")) {
		            	String className = bundle.getString(key);
		            	try {
			            	Log(Log.DEBUG, String.format("Processing %s InstallReferrerReceiver...", className));
			            	if (APPSFLYER_CLASS_NAME.equals(className)) {
		            			Class<?> clazz = Class.forName(APPSFLYER_CLASS_NAME);
		            			String buildNumber = (String)clazz.getField(APPSFLYER_BUILD_NUMBER_NAME).get(null);
		            			// Only the first character is parsed: a build number starting "4."
		            			// gives 4 and takes the getInstance path, while one starting "3."
		            			// creates a new instance.
		            			int mainVersion = Integer.parseInt(buildNumber.substring(0, 1));
		            			Log(Log.DEBUG, String.format("Appsflyer MainVersion: %d", mainVersion));
		            			
		            			if (mainVersion >= 4) {
		            				Method m = clazz.getMethod("getInstance");
		            				BroadcastReceiver receiver = (BroadcastReceiver)m.invoke(null);
		            				receiver.onReceive(context, intent);
		            			} else {
		            				BroadcastReceiver receiver = (BroadcastReceiver)clazz.newInstance();
		            				receiver.onReceive(context, intent);
		            			}
			            	} else {
				                Class<?> clazz = Class.forName(className);
				                // newInstance needs a public no-argument constructor, and a class
				                // that is not a BroadcastReceiver fails the cast; either error is
				                // caught below.
				                BroadcastReceiver receiver = (BroadcastReceiver)clazz.newInstance();
				                receiver.onReceive(context, intent);
			            	}
			            	
			            	Log(Log.DEBUG, String.format("Processing %s InstallReferrerReceiver successfully", className));
		            	} catch (Exception e) {
		            		// Caught for each class separately, so the remaining "forward."
		            		// entries still run.
		            		Log(Log.ERROR, e.toString());
		            	}
		            }
		        }
		    }
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	}
}
