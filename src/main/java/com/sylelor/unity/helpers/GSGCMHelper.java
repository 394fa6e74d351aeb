/*
 * Registers the device for GCM push messages and turns each received message into a status-bar
 * notification. start reads or requests a registration id, using sender ids from manifest
 * metadata, and loads the last stored notify id from the package-named preferences; handleIntent
 * and clearGcmNotifyId update that same static field and preference key. GCMReceiver hands
 * broadcasts to GCMService, whose onMessage decides whether to notify. A worker thread then
 * downloads an optional image, and a main-looper Handler builds and posts the notification and
 * wakes the screen. The content intent carries the notify id under the same key that handleIntent
 * reads.
 */
package com.sylelor.unity.helpers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.sylelor.android.gunsrushm.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public final class GSGCMHelper {

  /**
   * Serves both as the SharedPreferences key for the stored notify id and as the extra name on
   * notification content intents, which handleIntent reads back.
   */
  public static final String GS_GCM_ID_KEY = "GCM_NOTIFY_ID";
  private final static boolean DEBUG = false;
  /**
   * The body is empty, so every Log call in this class has no effect whatever the priority.
   */
  private static void Log(int priority, String string) {
  }

  /**
   * Extra names read from incoming GCM message intents; GS_GCM_ID_EXTRA is the incoming name,
   * while GS_GCM_ID_KEY is the name used when the id is passed on to the launched activity.
   */
  private static final String GS_GCM_ID_EXTRA = "notify_id";
  private static final String GS_GCM_LINK_EXTRA = "GGLink";
  private static final String GS_GCM_SERIAL_EXTRA = "serial";
  private static final String GS_GCM_MESSAGE_EXTRA = "msg";
  private static final String GS_GCM_SOUND_EXTRA = "sound";
  private static final String GS_GCM_IMG_EXTRA = "big_img";
  private static final String GS_GCM_BACKGROUND_EXTRA = "background_img";

  /**
   * Shared by start, handleIntent and clearGcmNotifyId; null until start succeeds, and an empty
   * string when nothing is stored or after clearing.
   */
  private static String GcmNotifyId = null;

  /**
   * Returns true only when a registration id already exists. A first call requests registration
   * asynchronously and returns false, with the result arriving in GCMService.onRegistered. Any
   * exception from the device or manifest checks is caught and yields false, leaving GcmNotifyId
   * unchanged.
   */
  public static boolean start(Context context) {
    boolean registered = false;
    try {
      GCMRegistrar.checkDevice(context);
      GCMRegistrar.checkManifest(context);
      final String regId = GCMRegistrar.getRegistrationId(context);
      final String[] senderIds = getSenderId(context);
      // An empty id means this device has not registered yet, so registration is requested with
      // the sender ids read from metadata.
      if ("".equals(regId)) {
        GCMRegistrar.register(context, senderIds);
      }
      else {
        registered = true;
      }
      // Loaded whether or not registration was just requested, defaulting to an empty string when
      // nothing was stored.
      SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
      GcmNotifyId = sp.getString(GS_GCM_ID_KEY,  "");
      Log(Log.DEBUG, "regId = " + regId);
      Log(Log.DEBUG, "notifyId = " + GcmNotifyId);
      return registered;
    }
    catch(Exception e) {
      Log(Log.ERROR, e.getLocalizedMessage());
      return registered;
    }
  }

  /**
   * Stores a notify id only when the intent carries a non-empty GS_GCM_ID_KEY extra; a null
   * intent, missing extras or an empty value leave both the field and the preference untouched.
   */
  public static void handleIntent(Context context, Intent intent) {
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        String gcmId = extras.getString(GS_GCM_ID_KEY);
        if (gcmId != null && gcmId.length() > 0) {
          GcmNotifyId = gcmId;
          SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
          sp.edit().putString(GS_GCM_ID_KEY, GcmNotifyId).commit();
        }
      }
    }
  }

  public static String getGcmNotifyId() {
    return GcmNotifyId;
  }

  /**
   * Empties both the in-memory copy and the stored preference, so a later start reads an empty
   * string.
   */
  public static void clearGcmNotifyId(Context context) {
    GcmNotifyId = "";
    SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    sp.edit().remove(GS_GCM_ID_KEY).commit();
  }

  /**
   * Wraps the single metadata sender id in a one-element array. It returns null if the package
   * lookup fails, there is no metadata, or the key is absent. toString is used because Android may
   * parse a numeric meta-data value as a number rather than a string.
   */
  private static String[] getSenderId(Context context) {
    String[] sender = null;
    ApplicationInfo app_info = null;
    try {
      app_info = context.getPackageManager().getApplicationInfo(
          context.getPackageName(),
          PackageManager.GET_META_DATA
          );
    }
    catch (PackageManager.NameNotFoundException e) {
      Log(Log.ERROR, e.getLocalizedMessage());
    }
    if (app_info != null && app_info.metaData != null) {
      Object senderId = app_info.metaData.get("com.sylelor.gcm.senders");
      if (senderId != null) {
        sender = new String[] {
            senderId.toString()
        };
      }
    }
    return sender;
  }

  /**
   * Timings in milliseconds: no initial delay, then vibrate for 400 ms.
   */
  private static final long[] VIBRATE_PATTERN = {
    0, 400
  };

  /**
   * Routes incoming GCM broadcasts to GCMService by returning its class name.
   */
  public static class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
      return GCMService.class.getName();
    }
  }

  public static class GCMService extends GCMBaseIntentService {

    private static final String GS_GCM_UNKNOWN_STRING = "(unknown)";
    private Handler mHandler;

    /**
     * The Handler is bound to the main looper, so PushNotificationRunnable runs on the main thread
     * even though it is posted from a worker thread.
     */
    public GCMService() {
      mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onError(Context context, String errorId) {
      // unrecoverable error, log it
      Log(Log.ERROR, String.format("GCM error %s", errorId));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
      boolean need_notification = false;
      String gg_link = intent.getStringExtra(GS_GCM_LINK_EXTRA);
      Object[] task = getTaskState(context, context.getPackageName());
      // task[0] is true only when this app's task is the first running task. The message is
      // dropped only when the app is in front, the screen is on and there is no non-empty link.
      if (!(Boolean)task[0] || !isScreenOn(context)) {
        need_notification = true;
      }
      if (need_notification || (gg_link != null && gg_link.length() > 0)) {
        // The image download is network I/O, so it runs on a new thread; task[1], the top activity
        // class of the app's task or null, is passed on for the launch intent.
        new Thread( new PrepareNotificationRunnable(context, intent, (String)task[1])).start();
      }
    }

    /**
     * Off the main thread, chooses an image URL and style, downloads the bitmap and then posts
     * PushNotificationRunnable to the main-looper handler.
     */
    private class PrepareNotificationRunnable implements Runnable {

      private Context mAppContext;
      private Intent mIntent;
      private String mTopActivity;

      public PrepareNotificationRunnable(Context context, Intent intent, String top_activity) {
        this.mAppContext = context.getApplicationContext();
        this.mIntent = intent;
        this.mTopActivity = top_activity;
      }

      @Override
      public void run() {
        String big_img_url = mIntent.getStringExtra(GS_GCM_IMG_EXTRA);
        String background_img_url = mIntent.getStringExtra(GS_GCM_BACKGROUND_EXTRA);

        Log(Log.DEBUG, String.format("Image = %s", big_img_url));
        Log(Log.DEBUG, String.format("Bg = %s", background_img_url));

        Bitmap bitmap = null;
        int style = 0;
        try {
          String url;
          // Style 1 (big picture) is chosen only on API 16 and up with a non-empty big_img;
          // otherwise style 0 fetches the background image, which may be null. For example, on API
          // 15 with both URLs set, style is 0 and the background image is fetched.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && big_img_url != null && big_img_url.length() > 0) {
            style = 1;
            url = big_img_url;
          }
          else {
            style = 0;
            url = background_img_url;
          }

          // A null or malformed URL, or any network or decode failure, ends in the catch below and
          // leaves bitmap null.
          final URL img_url = new URL(url);
          final InputStream is = img_url.openStream();
          bitmap = BitmapFactory.decodeStream(is);
          is.close();
        }
        catch (Exception e) {
        }

        // Posted regardless of the download outcome, so a failed download still yields a
        // notification, only without the image.
        mHandler.post(new PushNotificationRunnable(mAppContext, mIntent, mTopActivity, bitmap, style));

      }

    }
    
    /**
     * On the main thread, builds the notification from the message extras and the prepared bitmap,
     * posts it with the serial as its id, and then wakes the screen.
     */
    private class PushNotificationRunnable implements Runnable {

      private Context mAppContext;
      private Intent mIntent;
      private String mTopActivity;
      private Bitmap mBitmap;
      private int mStyle;

      public PushNotificationRunnable(Context context, Intent intent, String top_activity, Bitmap bitmap, int style) {
        this.mAppContext = context.getApplicationContext();
        this.mIntent = intent;
        this.mTopActivity = top_activity;
        this.mBitmap = bitmap;
        this.mStyle = style;
      }

      @Override
      public void run() {
        String link = mIntent.getStringExtra(GS_GCM_LINK_EXTRA);
        String message = mIntent.getStringExtra(GS_GCM_MESSAGE_EXTRA);
        String serial = mIntent.getStringExtra(GS_GCM_SERIAL_EXTRA);
        String notify_id = mIntent.getStringExtra(GS_GCM_ID_EXTRA);
        String sound = mIntent.getStringExtra(GS_GCM_SOUND_EXTRA);
        Uri sound_uri;

        // set default notification sound.
        if (sound == null) {
          sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        else {
          // A supplied sound string is used directly as the sound URI.
          sound_uri = Uri.parse(sound);
        }

        ApplicationInfo app_info = mAppContext.getApplicationInfo();
        String app_name;
        // labelRes is 0 when the app label is not a string resource, so the placeholder name is
        // used instead.
        if (app_info.labelRes == 0) {
          app_name = GS_GCM_UNKNOWN_STRING;
        }
        else {
          app_name = mAppContext.getString(app_info.labelRes);
        }
        String package_name = app_info.packageName;

        NotificationManager notification_manager
        = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notification_intent;

        // check if intent has serial.
        int sn = 0;
        // sn stays 0 when the serial is missing or not an integer. It serves as both the
        // PendingIntent request code and the notification id, so two messages with serial "7"
        // leave one notification with id 7 and share one refreshed PendingIntent.
        if (serial != null) {
          try {
            sn = Integer.parseInt(serial.trim());
          }
          catch (NumberFormatException e) {
          }
        }

        if (link != null && link.length() > 0) {
          // open the link.
          notification_intent = new Intent(Intent.ACTION_VIEW);
          notification_intent.setData(Uri.parse(link));
        }
        else {
          // prepare TOP activity launcher.
          if (mTopActivity != null) {
            // Reopens the class that was on top of the app's task; with no known top activity, the
            // package's launch intent is used instead.
            notification_intent = new Intent();
            notification_intent.setClassName(
                package_name,
                mTopActivity
                );
          }
          else {
            notification_intent = mAppContext.getPackageManager().getLaunchIntentForPackage(package_name);
          }
          // NEW_TASK is required to start an activity from a non-activity context such as this
          // application context.
          notification_intent.setFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK |
              Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        // Added to both link and launcher intents, so the id reaches handleIntent in whichever
        // activity receives this intent.
        if (notify_id != null && notify_id.length() > 0) {
          notification_intent.putExtra(GS_GCM_ID_KEY, notify_id);
        }

        Notification notification;

        // BigPictureStyle shows the bitmap when the notification is expanded, while the collapsed
        // view uses the custom layout without a background; mBitmap is null if the download
        // failed.
        if (mStyle == 1) {
          RemoteViews rv = createRemoteView(package_name, app_info.icon, app_name, message, null);

          NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
          .bigPicture(mBitmap);
          style.setBigContentTitle(app_name);
          style.setSummaryText(message);

          NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext);
          builder.setSmallIcon(app_info.icon);
          builder.setWhen(System.currentTimeMillis());
          builder.setStyle(style);
          builder.setContentIntent(PendingIntent.getActivity(mAppContext, sn, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT));
          builder.setAutoCancel(true);
          builder.setContent(rv);

          notification = builder.build();
        }
        else {
          // A legacy Notification whose whole content view is the custom layout, with the
          // downloaded bitmap as its background.
          if (mBitmap != null) {
            RemoteViews rv = createRemoteView(package_name, app_info.icon, app_name, message, mBitmap);

            notification = new Notification();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.icon = app_info.icon;
            notification.tickerText = message;
            notification.when = System.currentTimeMillis();
            notification.contentView = rv;
            notification.contentIntent = PendingIntent.getActivity(mAppContext, sn, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);
          }
          else {
            // Without a bitmap, a plain legacy notification uses the app name as title and the
            // message as text.
            notification = new Notification(app_info.icon, message, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notification.setLatestEventInfo(
                mAppContext,
                app_name,
                message,
                PendingIntent.getActivity(mAppContext, sn, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT));
          }
        }

        // Set after the branches, so it applies to all three notification variants.
        notification.sound = sound_uri;

        // check vibrate permission.
        if (mAppContext.checkPermission(android.Manifest.permission.VIBRATE,
            android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
          // The default vibration is cleared, since with it the pattern is ignored. Without the
          // VIBRATE permission, the notification has no vibration.
          notification.defaults &= ~Notification.DEFAULT_VIBRATE;
          notification.vibrate = VIBRATE_PATTERN;
        }
        notification_manager.notify(sn, notification);

        // Runs after notify, so a device that was asleep lights up with the new notification.
        turnScreenOn(mAppContext);

      }
    }

    /**
     * Fills the custom layout's icon, title and text views; setBitmap calls setImageBitmap on the
     * background view, so a null background leaves that view without an image.
     */
    private static RemoteViews createRemoteView(String package_name, int icon, String title, String message, Bitmap background) {
      RemoteViews rv = new RemoteViews(
          package_name,
          R.layout.sylelor_gcm_remoteview_layout
        );
      rv.setImageViewResource(R.id.gcm_icon_imageview, icon);
      rv.setTextViewText(R.id.gcm_title_textview, title);
      rv.setTextViewText(R.id.gcm_content_textview, message);
      rv.setBitmap(R.id.gcm_background_imageview, "setImageBitmap", background);
      return rv;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
      Log(Log.DEBUG, String.format("RegistrationId %s registered.", registrationId));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
      Log(Log.DEBUG, String.format("RegistrationId %s unregistered.", registrationId));
    }

    @Override
    protected String[] getSenderIds(Context context) {
      // Gives the GCM base service the same metadata sender ids that start uses to register.
      return GSGCMHelper.getSenderId(context);
    }

  }

  private GSGCMHelper() { // non-instantiable class.
  }

  private static boolean isScreenOn(Context context) {
    return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
  }

  private static void turnScreenOn(Context context) {
    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    // Only when the screen is off, a wake lock with ACQUIRE_CAUSES_WAKEUP turns it on; acquire(10)
    // holds the lock with a 10 ms timeout, after which it releases itself.
    if (pm.isScreenOn() == false) {
      PowerManager.WakeLock wl = 
          pm.newWakeLock(
              PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
              PowerManager.ACQUIRE_CAUSES_WAKEUP,
              "NotificationWakeLock"
              );
      wl.acquire(10);
    }
  }

  /**
   * Returns {isFront, topActivityClass}. [0] is TRUE only when this package is the base of the
   * first running task, and the first matching task ends the search, so a match at index 2 gives
   * {FALSE, its top class}. A null list or no match gives {FALSE, null}, and an exception returns
   * the array as filled so far.
   */
  private static Object[] getTaskState(Context context, String packageName) {
    final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
    final Object[] result = {
      Boolean.FALSE, null
    };
    if (taskInfo == null) return result;
    try {
      if (taskInfo.size() > 0) {
        for (int i=0;i<taskInfo.size();++i) {
          final ActivityManager.RunningTaskInfo info = taskInfo.get(i);
          if (info.baseActivity.getPackageName().equals(packageName)) {
            result[0] = (i == 0) ? Boolean.TRUE : Boolean.FALSE;
            result[1] = info.topActivity.getClassName();
            break;
          }
        }
      }
    }
    catch(Exception e){};
    return result;
  }
}
