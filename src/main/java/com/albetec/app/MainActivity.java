/*
 * Exposes the notification store to Flutter through a method channel registered when the engine is
 * configured. Dart calls arrive at one handler that matches the method name and forwards to a
 * helper. The helper reads or clears NotificationStore.instance, using this activity as the
 * Context, and answers through the channel's result.
 */
package com.albetec.app;

import android.content.Context;

import com.albetec.app.notifications.NotificationStore;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends FlutterActivity {
  private void handleListPending(MethodChannel.Result result) {
    NotificationStore store = NotificationStore.instance;
    Context context = MainActivity.this;

    List<String> listPending = store.listPending(context);

    // The store's list is copied into a new ArrayList so the reply holds its own list.
    result.success(new ArrayList<String>(listPending));
  }

  private void handleRemoveNotifications(MethodChannel.Result result) {
    NotificationStore.instance.removeAll(MainActivity.this);
    result.success(Boolean.TRUE);
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);

    DartExecutor dartExecutor = flutterEngine.getDartExecutor();

    BinaryMessenger messenger = dartExecutor.getBinaryMessenger();
    // The channel name and the two method names are the contract with the Dart side and must match
    // it exactly.
    new MethodChannel(messenger, "notifications").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
      @Override public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
          // The hash picks a case cheaply, and equals then confirms it, since different strings
          // can share a hash code.
          switch (method.hashCode()) {

            case 319316831:
              if (method.equals("list_pending_notifications")) {
                handleListPending(result);
              }
              break;
            case -2147473299:
              if (method.equals("remove_notifications")) {
                handleRemoveNotifications(result);
              }
              break;
          }
        }
      }
    });
  }
}
