package com.elritia.assist;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start under Robolectric, which stands in for the device: does the host's part and no more.
 * Run only by name: mvn test -Dtest=Launch -Dcode=CODE (or -Dphone=true), -Dseconds=N.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  static ActivityController<MainActivity> screen;
  static ServiceController<ShareService> service;
  static ControlService control;
  private static String said;
  static boolean started;
  private static int taps;
  private static int actions;

  /** Opens the main screen from the launcher's intent. */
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

  /** Connects ControlService as the system does once the user turns it on. */
  static void connectControl() {
    control = Robolectric.buildService(ControlService.class).create().get();
    control.onServiceConnected();
    taps = actions = 0;
  }

  /**
   * Runs the main looper in real time, grants the capture consent, starts and stops the service as
   * asked, and prints the status line and what ControlService performed, until done or timeout.
   */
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
      if (!status().equals(said)) System.out.println("status: " + (said = status()));
      if (control != null) print(shadowOf(control));
    }
    return done.call();
  }

  private static void print(ShadowAccessibilityService shadow) {
    for (; taps < shadow.getGesturesDispatched().size(); taps += 1) {
      RectF bounds = new RectF();
      shadow.getGesturesDispatched().get(taps).description().getStroke(0).getPath()
          .computeBounds(bounds, true);
      System.out.println("performed: tap " + bounds.left + "," + bounds.top);
    }
    for (; actions < shadow.getGlobalActionsPerformed().size(); actions += 1)
      System.out.println("performed: " + (shadow.getGlobalActionsPerformed().get(actions)
          == AccessibilityService.GLOBAL_ACTION_BACK ? "back" : "home"));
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
