// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is a host that
// is not rebuilt here). The engine's messages are encoded bytes; this stand-in passes the Java
// objects themselves (a MethodCall, then the result object).
package io.flutter.plugin.common;

public interface BinaryMessenger {

	void send(String channel, Object message, BinaryReply callback);

	void setMessageHandler(String channel, BinaryMessageHandler handler);

	interface BinaryMessageHandler {
		void onMessage(Object message, BinaryReply reply);
	}

	interface BinaryReply {
		void reply(Object reply);
	}
}
