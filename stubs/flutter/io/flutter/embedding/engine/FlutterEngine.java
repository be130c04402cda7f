// Stand-in for the Flutter engine: it holds the messenger that plug-in channels register on.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
