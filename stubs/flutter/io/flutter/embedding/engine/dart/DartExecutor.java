// Stand-in for the Flutter engine's messenger: it routes a call sent on a named channel to the
// handler registered there, and the handler's Result back to the sender, as the Dart side would.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
  private final Map<String, MethodCallHandler> handlers = new HashMap<>();

  public void setMethodCallHandler(String channel, MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Delivers a call as the Dart side would; a channel with no handler answers notImplemented. */
  public void send(String channel, MethodCall call, Result result) {
    MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }
}
