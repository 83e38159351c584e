package com.elritia.assist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/**
 * The start under Robolectric, which stands in for the device: does the host's part and no more.
 * Run only by name: mvn test -Dtest=Launch -Dcode=CODE (or -Dphone=true), -Dseconds=N.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  static ActivityController<MainActivity> screen;
  static ServiceController<ShareService> service;
  static ControlService control;
  static boolean started;
  private static String shown;

  static void open() {
    screen = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
        .getPackageManager().getLaunchIntentForPackage("com.elritia.assist")).setup();
  }

  static ViewGroup views() {
    return (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  static void type(String code) { ((EditText) views().getChildAt(0)).setText(code); }

  static void click(String text) {
    for (int index = 0; index < views().getChildCount(); index += 1) {
      View view = views().getChildAt(index);
      if (view instanceof Button && ((Button) view).getText().toString().equals(text)) view.performClick();
    }
  }

  static String status() {
    return ((TextView) views().getChildAt(views().getChildCount() - 1)).getText().toString();
  }

  /** Connects ControlService as the system does. */
  static void connectControl() {
    control = Robolectric.buildService(ControlService.class).create().get();
    control.onServiceConnected();
  }

  /** Runs the main looper in real time and the device's part, printing what shows, until done. */
  static boolean until(Callable<Boolean> done, long millis) throws Exception {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
      if (done.call()) return true;
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
      if (asked != null) shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
      Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      if (start != null) service = Robolectric.buildService(ShareService.class, start).create().startCommand(0, 1);
      started |= start != null;
      if (service != null && (shadowOf(service.get()).isStoppedBySelf()
          || shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null)) {
        service.destroy();
        service = null;
      }
      String now = "status: " + status() + (control == null ? "" : "; performed: " + performed());
      if (!now.equals(shown)) System.out.println(shown = now);
    }
    return done.call();
  }

  /** Global actions: 1 back, 2 home. */
  private static String performed() {
    ShadowAccessibilityService shadow = shadowOf(control);
    return shadow.getGesturesDispatched().size() + " taps, global actions " + shadow.getGlobalActionsPerformed();
  }

  @Test
  public void run() throws Exception {
    open();
    connectControl();
    if (Boolean.getBoolean("phone")) click("Phone code");
    else {
      type(System.getProperty("code", ""));
      click("Join");
    }
    until(() -> started && service == null, 1000L * Long.getLong("seconds", 60));
  }
}
