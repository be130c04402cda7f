// Stand-in for the Flutter engine's binding of a plug-in to the host Activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public class ActivityPluginBinding {
  private final Activity activity;

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }
}
