// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter engine is a host that is
// not rebuilt here): the name of the method that Dart invokes.
package io.flutter.plugin.common;

public final class MethodCall {

	public final String method;

	public MethodCall(String method) {
		this.method = method;
	}
}
