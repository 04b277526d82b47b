// Stand-in for the Flutter engine's messenger, in the Dart side's place: call() invokes a
// channel's handler by the channel's name as Dart would, and sent lists what the app sent to Dart.
package io.flutter.plugin.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Each call the app made to Dart, in order, under its channel's name. */
    public final List<Map.Entry<String, MethodCall>> sent = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    void send(String channel, MethodCall call) {
        sent.add(new AbstractMap.SimpleEntry<>(channel, call));
    }

    /**
     * Calls method on the named channel as the Dart side does and returns the reply; an error
     * reply throws IllegalStateException ("code: message"), a missing handler or method throws
     * UnsupportedOperationException.
     */
    public Object call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) throw new UnsupportedOperationException("no handler on " + channel);
        // The first reply counts: [value, TRUE] for success, [null, error] for an error or not implemented.
        Object[] reply = new Object[2];
        // Flutter lets a handler reply after onMethodCall returns and throws on a second reply;
        // here a late reply is lost, so the call gives null.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (reply[1] == null) {
                    reply[0] = result;
                    reply[1] = Boolean.TRUE;
                }
            }

            @Override
            public void error(String code, String message, Object details) {
                if (reply[1] == null) reply[1] = new IllegalStateException(code + ": " + message);
            }

            @Override
            public void notImplemented() {
                if (reply[1] == null) reply[1] = new UnsupportedOperationException(channel + " " + method);
            }
        });
        if (reply[1] instanceof RuntimeException) throw (RuntimeException) reply[1];
        return reply[0];
    }
}
