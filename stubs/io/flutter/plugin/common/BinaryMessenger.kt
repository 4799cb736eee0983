// Stand-in for Flutter's BinaryMessenger, with no codec and no Dart VM: MethodChannel and
// EventChannel register their handlers here by channel name, and the Dart side (tests, the start
// example) calls a method with invokeMethod, or listens to and cancels an event stream.
package io.flutter.plugin.common

import java.util.Collections

class BinaryMessenger {

    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** What the handler answered; a handler may answer later, from another thread. */
    class Reply {
        @Volatile var answered = false
        @Volatile var value: Any? = null
        @Volatile var error: String? = null
        @Volatile var notImplemented = false

        override fun toString() = when {
            !answered -> "(no answer yet)"
            notImplemented -> "not implemented"
            error != null -> "error: $error"
            else -> "$value"
        }
    }

    /** Dart's invokeMethod: an exception in the handler comes back as an error, as in Flutter. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) {
            reply.notImplemented = true
            reply.answered = true
            return reply
        }
        try {
            handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.value = result
                    reply.answered = true
                }

                override fun notImplemented() {
                    reply.notImplemented = true
                    reply.answered = true
                }
            })
        } catch (e: Exception) {
            reply.error = e.toString()
            reply.answered = true
        }
        return reply
    }

    /** Dart's receiveBroadcastStream().listen: each event the app sends lands in the list. */
    fun listen(channel: String, arguments: Any? = null): MutableList<Any?> {
        val events = Collections.synchronizedList(ArrayList<Any?>())
        streamHandlers[channel]?.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
        return events
    }

    /** Dart cancels its subscription. */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
