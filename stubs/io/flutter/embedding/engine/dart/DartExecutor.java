// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter engine is a
// host that is not rebuilt here): it keeps the platform side's channel handlers by name. With no
// Dart running, send() stands for a message coming from Dart: it goes to the handler set for that
// channel, and its answer goes back to the caller's reply.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {

	private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new HashMap<String, BinaryMessenger.BinaryMessageHandler>();

	private final BinaryMessenger messenger = new BinaryMessenger() {
		@Override
		public void send(String channel, Object message, BinaryReply callback) {
			BinaryMessageHandler handler = handlers.get(channel);
			if (handler == null) {
				callback.reply(null);
			} else {
				handler.onMessage(message, callback);
			}
		}

		@Override
		public void setMessageHandler(String channel, BinaryMessageHandler handler) {
			if (handler == null) {
				handlers.remove(channel);
			} else {
				handlers.put(channel, handler);
			}
		}
	};

	public BinaryMessenger getBinaryMessenger() {
		return messenger;
	}
}
