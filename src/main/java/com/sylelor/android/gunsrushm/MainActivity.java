/*
 * Unity player activity that bridges Android features to the Unity side. It passes launch and new
 * intents to the alarm and push helpers, forwards any data URI, sets up AppsFlyer tracking, and
 * returns camera or gallery photos and permission results. Results go back only through
 * UnityPlayer.UnitySendMessage to the game object named "__undead(DontDestroyOnLoad)", with photos
 * sent as Base64 strings. A per-install user id is built once from a MAC address or a random UUID
 * and kept in shared preferences. Photo and permission flows take two steps: a start call here,
 * then the matching result callback, chosen by request code.
 */
package com.sylelor.android.gunsrushm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.sylelor.unity.helpers.AlarmReceiver;
import com.sylelor.unity.helpers.GSGCMHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Request codes that route activity results: the album code expects a content URI back, and
     * the camera code expects a bitmap in the "data" extra.
     */
    public static final int ACTIVITY_PHOTO_ALBUM_CODE = 271654912;
    public static final int ACTIVITY_PHOTO_CAMERA_CODE = 271654913;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An "intent_action" extra replaces the intent's action before the alarm and push helpers
        // read it, so the sender chooses which action those helpers see.
        Intent intent = getIntent();
        String intent_action = intent.getStringExtra("intent_action");
        if (intent_action != null) {
            intent.setAction(intent_action);
        }

        AlarmReceiver.handleIntent(intent);
        GSGCMHelper.handleIntent(this, intent);
        GSGCMHelper.start(this);
        // getIntent() returns the same object changed above, so the URI check runs on the launch
        // intent after the helpers have handled it.
        processUriIntent(getIntent());

        // Tracking setup is wrapped so that any failure is logged under "AppsFlyer" and never
        // stops the activity from starting.
        try {
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            appsFlyerLib.setCollectAndroidID(true);
            appsFlyerLib.setCollectIMEI(true);
            appsFlyerLib.setGCMProjectNumber("YOUR_GCM_PROJECT_NUMBER");
            appsFlyerLib.sendDeepLinkData(this);
            // The customer id is the persisted per-install id from getUUID, so it stays the same
            // across launches.
            appsFlyerLib.setCustomerUserId(getUUID());
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            appsFlyerLib.setAndroidIdData(androidId);
            appsFlyerLib.startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        } catch(Exception e) {
            Log.e("AppsFlyer", e.toString());
        }
    }

    /**
     * Returns the largest power-of-two sample size that keeps both decoded sides at or above the
     * target, halving the sides until either drops below it. Example: 2000x1500 against 512x512
     * halves to 1000x750 (kept, size 2), then to 500x375 (500 < 512, stop), giving 2. Any image
     * smaller than twice the target on either side gives 1.
     */
    private int getBitmapInSampleSize(int cur_w, int cur_h, int target_w, int target_h)
    {
        int sample_size = 1;
        while (true) {
            cur_w = cur_w >> 1;
            cur_h = cur_h >> 1;

            if (cur_w >= target_w && cur_h >= target_h) {
                sample_size = sample_size << 1;
                continue;
            } else {
                break;
            }
        }
        return sample_size;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two photo codes are handled; any other code, a null intent or a non-OK result
        // sends nothing to Unity.
        switch(requestCode) {
            case ACTIVITY_PHOTO_ALBUM_CODE:
                if (data != null && resultCode==RESULT_OK) {
                    try {
                        Uri pictureUri = data.getData();
                        // The file path is looked up through the media DATA column; when the
                        // cursor is null or has no row, the URI's own path is used instead.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(pictureUri, filePathColumn, null, null, null);
                        String filePath = null;
                        if (cursor != null) {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                filePath = cursor.getString(column_index);
                            }
                        }
                        if (filePath == null) {
                            filePath = pictureUri.getPath();
                        }

                        // The first pass reads only the image bounds into opts, so the sample size
                        // can be chosen before any pixels are allocated.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;  //set bounds decoding flag
                        BitmapFactory.decodeFile(filePath, opts);
                        opts.inJustDecodeBounds = false; //reset bounds decoding flag
                        opts.inSampleSize = getBitmapInSampleSize(opts.outWidth, opts.outHeight, 512, 512);
                        Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
                        // If decoding from the path fails, the image is read from the content URI
                        // stream at full size, without the sample size.
                        if (bm == null) {
                            InputStream is = getContentResolver().openInputStream(pictureUri);
                            bm = BitmapFactory.decodeStream(is);
                            is.close();
                        }
                        if(bm!=null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG output ignores the quality value; Base64.DEFAULT inserts line
                            // breaks, and that text is what ReceivePhotoBase64 gets.
                            bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
                            String base64_string = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                            bm.recycle();
                            UnityPlayer.UnitySendMessage("__undead(DontDestroyOnLoad)", "ReceivePhotoBase64", base64_string);
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                break;
            case ACTIVITY_PHOTO_CAMERA_CODE:
                if (data != null && resultCode==RESULT_OK) {
                    // The camera app returns its picture as a Bitmap in the "data" extra.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    if(photo!=null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Scales to exactly 512x512 whatever the aspect ratio, so non-square
                        // photos are stretched; filtering is off.
                        Bitmap scaled = Bitmap.createScaledBitmap(photo, 512, 512, false);
                        scaled.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        scaled.recycle();
                        String base64_string = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        photo.recycle();
                        UnityPlayer.UnitySendMessage("__undead(DontDestroyOnLoad)", "ReceivePhotoBase64", base64_string);
                    }
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AlarmReceiver.handleIntent(intent);
        GSGCMHelper.handleIntent(this, intent);
        processUriIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Sends the full data URI string to Unity's ReceiveURIMessage; an intent without data sends
     * nothing, and any exception is ignored.
     */
    private void processUriIntent(Intent intent) {
        try {
            Uri urlData = intent.getData();
            if (urlData != null) {
                String message = urlData.toString();
                if (message != null && message.length() > 0) {
                    UnityPlayer.UnitySendMessage("__undead(DontDestroyOnLoad)", "ReceiveURIMessage", message);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the one requestPermission uses. Only the first result is checked, and an empty
        // result array, as from an interrupted request, counts as NotPermit.
        switch(requestCode) {
            case 0:
                if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage("__undead(DontDestroyOnLoad)", "OnPermit", "");
                }
                else {
                    UnityPlayer.UnitySendMessage("__undead(DontDestroyOnLoad)", "NotPermit", "");
                }
                break;
        }
    }

    /**
     * Returns the per-install id stored under key "u" in preferences named after the package,
     * creating it on the first call. It tries the Wi-Fi manager MAC first, then the wlan0
     * interface MAC, then a random UUID string. The chosen text goes through
     * UUID.nameUUIDFromBytes (MD5, version 3), so the same MAC always gives the same id.
     */
    private String getUUID() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String u_id = prefs.getString("u", "");
        if (u_id.isEmpty()) {
            String macAddress = null;
            WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                try {
                    macAddress = wifiManager.getConnectionInfo().getMacAddress();
                } catch (Exception ex) {

                }
            }

            // placeholder MAC: read the address from the network interface instead
            if (macAddress != null && macAddress.equals("02:00:00:00:00:00")) {
                macAddress = this.getWifiMacAddress();
            }

            if (macAddress == null || macAddress.length() <= 0) {
                macAddress = UUID.randomUUID().toString();
            }

            u_id = UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
            // commit writes synchronously, so the id is on disk before it is returned; later calls
            // read it back and skip the lookup.
            prefs.edit().putString("u", u_id).commit();
        }
        return u_id;
    }

    private String getIMEI() {
        return "";
    }

    /**
     * Reads the hardware address of the interface named wlan0 (case ignored) and writes each byte
     * as two lowercase hex digits joined by colons; for example, bytes 0x1a, 0x2b give "1a:2b".
     * Returns null when there is no such interface or address, when an exception occurs, or for
     * the address the caller already rejects.
     */
    private String getWifiMacAddress() {
        String ret = null;
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac==null) break;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02x:", aMac));
                // Removes the trailing colon left by the loop.
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                ret = buf.toString();
            }
        } catch (Exception ex) {
        }

        if (ret != null && ret.equalsIgnoreCase("02:00:00:00:00:00")) {
            ret = null;
        }
        return ret;
    }

    /**
     * Type 0 opens the camera, and any other value opens a gallery picker for images; both answer
     * through onActivityResult.
     */
    private void showPhotoPicker(int type)
    {
        if(type==0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, ACTIVITY_PHOTO_CAMERA_CODE);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, ACTIVITY_PHOTO_ALBUM_CODE);
        }
    }


    /**
     * Asks only when the permission is not yet granted, so nothing reaches Unity if it is already
     * held. Request code 0 ties the answer to onRequestPermissionsResult.
     */
    public void requestPermission(String permissionStr) {
        if (!hasPermission(permissionStr)) {
            UnityPlayer.currentActivity.requestPermissions(new String []{permissionStr}, 0);
        }
    }

    /**
     * Below Android 6.0, permissions are granted at install, so true is returned without checking.
     */
    public boolean hasPermission(String permissionStr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return context.checkCallingOrSelfPermission(permissionStr) == PackageManager.PERMISSION_GRANTED;
    }

}
