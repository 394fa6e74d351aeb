/*
 * Robolectric tests of the game activity's links to Unity: launch forwarding through
 * EntryActivity, deep links, photo picking from the album or camera, runtime permission answers,
 * the stored tracking id and the install-referrer receiver. Each test builds MainActivity through
 * Robolectric. It then checks either the intents the activity started or the messages it sent to
 * Unity, which Unity.messages() reads back from the log. Photo tests decode the Base64 payload of
 * the last message to check the picture's size.
 */
package com.sylelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.appsflyer.AppsFlyerProperties;
import com.sylelor.Unity;
import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.unity.helpers.EntryActivity;
import com.sylelor.unity.helpers.GSReferrerReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

  /**
   * setup() runs create, start and resume, so the activity has handled its intent before the test
   * inspects it.
   */
  private static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** Unity calls the private showPhotoPicker through JNI; reflection plays that call. */
  private static ShadowActivity.IntentForResult pick(MainActivity game, int type) throws Exception {
    // getDeclaredMethod and setAccessible are needed because the method is private. The type
    // argument picks the camera (0) or the album (1) in the tests below.
    Method picker = MainActivity.class.getDeclaredMethod("showPhotoPicker", int.class);
    picker.setAccessible(true);
    picker.invoke(game, type);
    // The picker starts its chooser for a result, and that pending request is what the tests check
    // and later answer.
    return shadowOf(game).getNextStartedActivityForResult();
  }

  private static Bitmap lastPhoto() {
    // Only the newest entry is checked, so earlier messages from the launch do not matter. It must
    // be the ReceivePhotoBase64 call, and the text after its tab is decoded from Base64 back into
    // a bitmap.
    String sent = Unity.messages().get(Unity.messages().size() - 1);
    assertTrue(sent.startsWith("ReceivePhotoBase64\t"));
    byte[] bytes = Base64.decode(sent.substring(sent.indexOf('\t') + 1), Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  @Test
  public void launchIsForwardedWithExtrasAndAction() {
    // The launcher intent carries one extra so the test can check that extras survive forwarding.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("k", "v");
    ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class, launch).setup();
    // EntryActivity starts MainActivity with the extras copied and the launch action saved as the
    // intent_action extra, then finishes itself.
    Intent forwarded = shadowOf(entry.get()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
    assertEquals("v", forwarded.getStringExtra("k"));
    assertEquals(Intent.ACTION_MAIN, forwarded.getStringExtra("intent_action"));
    assertTrue(entry.get().isFinishing());

    // Once MainActivity has handled the forwarded intent, its intent reports ACTION_MAIN, the
    // action the launcher sent.
    assertEquals(Intent.ACTION_MAIN, launch(forwarded).getIntent().getAction());
  }

  @Test
  public void linkReachesUnityAtCreateAndNewIntentButNoDataSendsNothing() {
    // The link's scheme must be declared for MainActivity in the manifest, which resolveActivity
    // checks next.
    String link = "com.sylelor.android.gunsrushmobile://a";
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
    assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
    ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
        view.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)).setup();
    // A new intent arriving while the game runs must also reach Unity, here with a different
    // scheme.
    game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gunsrush://b")));
    // A VIEW intent without data sends nothing, which is why the expected list has only two
    // entries.
    game.newIntent(new Intent(Intent.ACTION_VIEW));
    assertEquals(Arrays.asList("ReceiveURIMessage\t" + link, "ReceiveURIMessage\tgunsrush://b"), Unity.messages());
  }

  @Test
  public void albumPhotoIsSampledToAPowerOfTwoAndSentAsPng() throws Exception {
    MainActivity game = launch(new Intent());
    // Type 1 asks for any image through GET_CONTENT under the album request code.
    ShadowActivity.IntentForResult asked = pick(game, 1);
    assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
    assertEquals("image/*", asked.intent.getType());
    assertEquals(MainActivity.ACTIVITY_PHOTO_ALBUM_CODE, asked.requestCode);

    File file = new File(game.getCacheDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A 2000x1500 PNG is written to the cache dir so the activity can open it by file URI.
      Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // A cancelled result and an OK result with null data must both leave Unity without messages.
    shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(file)));
    game.onActivityResult(MainActivity.ACTIVITY_PHOTO_ALBUM_CODE, Activity.RESULT_OK, null);
    assertEquals(Collections.emptyList(), Unity.messages());

    // Only RESULT_OK with data is decoded. 2000x1500 sampled down by a power of two gives
    // 1000x750, so the factor here is 2.
    shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    Bitmap sent = lastPhoto();
    assertEquals(1000, sent.getWidth());
    assertEquals(750, sent.getHeight());
  }

  @Test
  public void cameraPhotoIsScaledTo512() throws Exception {
    MainActivity game = launch(new Intent());
    // Type 0 starts the image-capture action under the camera request code.
    ShadowActivity.IntentForResult asked = pick(game, 0);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
    assertEquals(MainActivity.ACTIVITY_PHOTO_CAMERA_CODE, asked.requestCode);

    // The camera result arrives as the data extra. A 320x240 bitmap comes out as 512x512, so the
    // aspect ratio is not kept.
    Intent result = new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, result);
    Bitmap sent = lastPhoto();
    assertEquals(512, sent.getWidth());
    assertEquals(512, sent.getHeight());
  }

  @Test
  public void permissionRequestAndItsAnswers() {
    MainActivity game = launch(new Intent());
    String camera = android.Manifest.permission.CAMERA;
    // Robolectric grants nothing by default, so the camera permission starts out missing.
    assertFalse(game.hasPermission(camera));
    game.requestPermission(camera);
    ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
    // requestPermission uses request code 0, which the answers below repeat.
    assertEquals(0, asked.requestCode);
    assertEquals(camera, asked.requestedPermissions[0]);

    // Three answers follow: denied, empty arrays, then granted. The first two each send NotPermit
    // with an empty message, and only the granted one sends OnPermit.
    game.onRequestPermissionsResult(0, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    game.onRequestPermissionsResult(0, new String[0], new int[0]);
    // The grant is made on the shadow application before the granted answer, so hasPermission also
    // reports true afterwards.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
    game.onRequestPermissionsResult(0, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(Arrays.asList("NotPermit\t", "NotPermit\t", "OnPermit\t"), Unity.messages());
    assertTrue(game.hasPermission(camera));
  }

  @Test
  public void trackingIdIsMadeOnceAndHandedToAppsFlyer() {
    MainActivity game = launch(new Intent());
    // The id is made at first launch and stored under key u in the prefs named after the package;
    // the test checks only its length of 36.
    String id = game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE).getString("u", "");
    assertEquals(36, id.length());
    assertEquals(id, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

    // Overwriting the AppsFlyer user id and launching again shows that the stored id is reused and
    // handed over again, not regenerated.
    AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, "other");
    launch(new Intent());
    assertEquals(id, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
  }

  @Test
  public void installReferrerIsForwardedOnceAndItsEncValueKept() {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
    // Each run of GSReferrerReceiver with an enc value opens the package's prefs once: this counts its runs.
    int[] runs = {0};
    // Only getSharedPreferences is overridden, and lookups under other names pass through
    // uncounted.
    Context counting = new ContextWrapper(context) {
      @Override
      public SharedPreferences getSharedPreferences(String name, int mode) {
        runs[0] += name.equals(getPackageName()) ? 1 : 0;
        return super.getSharedPreferences(name, mode);
      }
    };
    Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
    // The receiver is called directly with the wrapped context. The enc value is URL-encoded, so
    // X%2B1%3D is saved decoded as X+1=.
    new GSReferrerReceiver().onReceive(counting, referrer.putExtra("referrer", "utm_source=ad&enc=X%2B1%3D"));
    assertEquals(1, runs[0]);
    assertEquals("X+1=", prefs.getString("InstallReferral", null));
    // The raw referrer, still encoded, is also handed to the appsflyer-data prefs.
    assertEquals("utm_source=ad&enc=X%2B1%3D", context.getSharedPreferences("appsflyer-data", 0).getString("referrer", null));

    // Later deliveries go through a real broadcast, so the receiver is resolved from the manifest
    // and runs when the main looper idles.
    context.sendBroadcast(referrer.putExtra("referrer", "utm_source=ad"));
    ShadowLooper.idleMainLooper();
    // A referrer without enc leaves the saved value alone, while one with enc replaces it.
    assertEquals("X+1=", prefs.getString("InstallReferral", null));
    context.sendBroadcast(referrer.putExtra("referrer", "enc=Y"));
    ShadowLooper.idleMainLooper();
    assertEquals("Y", prefs.getString("InstallReferral", null));
  }
}
