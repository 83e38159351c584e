package com.elritia.assist;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceProfile {
  static boolean isTv(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
  }

  static JSONObject describe(Context context) throws JSONException {
    return ShareService.json("tv", isTv(context), "width", ShareService.screenWidth,
        "height", ShareService.screenHeight, "control", ControlService.instance != null);
  }
}
