package com.sylelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.unity.helpers.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

  @Test
  public void launchIsForwardedWithExtrasAndAction() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("k", "v");
    ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class, launch).setup();
    Intent forwarded = shadowOf(entry.get()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
    assertEquals("v", forwarded.getStringExtra("k"));
    assertEquals(Intent.ACTION_MAIN, forwarded.getStringExtra("intent_action"));
    assertTrue(entry.get().isFinishing());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
    assertEquals(Intent.ACTION_MAIN, main.getIntent().getAction());
  }
}
