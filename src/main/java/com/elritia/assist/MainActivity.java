package com.elritia.assist;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A code field, buttons to join, to get a phone code and to stop, and a status line. */
public final class MainActivity extends Activity {
  private static String status = "Ready";
  private static MainActivity shown;
  private TextView line;
  private EditText code;
  /** The invitation waiting for the capture consent; null asks for a phone code. */
  private String pending;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    code = new EditText(this);
    code.setHint("Helper's code");
    layout.addView(code);
    layout.addView(button("Join", view -> join(code.getText().toString().trim())));
    layout.addView(button("Phone code", view -> consent(null)));
    layout.addView(button("Stop", view -> {
      stopService(new Intent(this, ShareService.class));
      show("Stopped");
    }));
    line = new TextView(this);
    layout.addView(line);
    setContentView(layout);
    shown = this;
    show(status);
  }

  @Override
  protected void onDestroy() {
    if (shown == this) shown = null;
    super.onDestroy();
  }

  private Button button(String text, View.OnClickListener action) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(action);
    return button;
  }

  static void show(String text) {
    status = text;
    if (shown != null) shown.line.setText(text);
  }

  private void join(String typed) {
    show("Connecting");
    new Thread(() -> {
      try {
        String invitation = Pairing.resolve(typed);
        runOnUiThread(() -> consent(invitation));
      } catch (Exception error) {
        runOnUiThread(() -> show(error.getMessage()));
      }
    }).start();
  }

  private void consent(String invitation) {
    pending = invitation;
    startActivityForResult(
        getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (result != RESULT_OK) {
      show("Screen sharing refused");
      return;
    }
    startForegroundService(new Intent(this, ShareService.class)
        .putExtra("invitation", pending).putExtra("consent", data));
  }
}
