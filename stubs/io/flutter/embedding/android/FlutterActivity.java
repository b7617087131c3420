// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the Flutter engine is a host
// that is not rebuilt here): an Activity that creates its FlutterEngine in onCreate and lets the
// subclass configure it. No Dart code runs; callers reach the engine's channels through
// getFlutterEngine().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

	private FlutterEngine flutterEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flutterEngine = new FlutterEngine(this);
		configureFlutterEngine(flutterEngine);
	}

	public void configureFlutterEngine(FlutterEngine flutterEngine) {
	}

	public FlutterEngine getFlutterEngine() {
		return flutterEngine;
	}
}
