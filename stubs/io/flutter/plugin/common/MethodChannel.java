// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the Flutter engine is a host that
// is not rebuilt here): a named channel on a BinaryMessenger whose handler answers the MethodCalls
// that come from Dart; the handler's success() value is the reply.
package io.flutter.plugin.common;

public class MethodChannel {

	private final BinaryMessenger messenger;
	private final String name;

	public MethodChannel(BinaryMessenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	public void setMethodCallHandler(final MethodCallHandler handler) {
		messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
			@Override
			public void onMessage(Object message, final BinaryMessenger.BinaryReply reply) {
				handler.onMethodCall((MethodCall) message, new Result() {
					@Override
					public void success(Object result) {
						reply.reply(result);
					}
				});
			}
		});
	}

	public interface MethodCallHandler {
		void onMethodCall(MethodCall call, Result result);
	}

	public interface Result {
		void success(Object result);
	}
}
