// Stand-in for the Flutter engine's plug-in interface (the engine is the host and is not served
// here): only the members that ImageManPlugin uses.
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  class FlutterPluginBinding {
    private final FlutterEngine engine;

    public FlutterPluginBinding(FlutterEngine engine) {
      this.engine = engine;
    }

    public FlutterEngine getFlutterEngine() {
      return engine;
    }
  }
}
