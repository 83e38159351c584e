package com.elritia.assist;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;

/** The accessibility service that carries out the helper's commands. */
public final class ControlService extends AccessibilityService {
  static volatile ControlService instance;

  @Override
  protected void onServiceConnected() { instance = this; }

  @Override
  public boolean onUnbind(Intent intent) {
    instance = null;
    return false;
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {}

  @Override
  public void onInterrupt() {}

  static void perform(JSONObject command) {
    ControlService service = instance;
    if (service == null) return;
    switch (command.optString("type")) {
      case "tap":
        Path path = new Path();
        path.moveTo((float) command.optDouble("x"), (float) command.optDouble("y"));
        service.dispatchGesture(new GestureDescription.Builder()
            .addStroke(new GestureDescription.StrokeDescription(path, 0, 50)).build(), null, null);
        break;
      case "back": service.performGlobalAction(GLOBAL_ACTION_BACK); break;
      case "home": service.performGlobalAction(GLOBAL_ACTION_HOME); break;
    }
  }
}
