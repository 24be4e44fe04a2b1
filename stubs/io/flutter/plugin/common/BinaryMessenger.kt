// Stand-in for the Flutter engine's binary messenger, the link between the app and the Dart side.
// Messages are passed as objects, not encoded. The Dart side (the example, tests) calls a channel
// method with callFromDart and reads what the app sent it with invokeMethod in sentToDart.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Each call the app made with invokeMethod, as channel name and call, oldest first. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Stores the call unencoded, so arguments StandardMethodCodec would reject pass here.
     */
    internal fun send(channel: String, call: MethodCall) {
        sentToDart += channel to call
    }

    /** Calls a channel method as Dart would; the reply is filled in when the app answers. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        // A handler that throws passes the exception to the caller here, while Flutter's
        // MethodChannel catches it and answers Dart with an error coded "error".
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The Dart side's view of one answer: success, error or notImplemented. */
    class Reply : MethodChannel.Result {
        var answered = false
            private set
        var value: Any? = null
            private set
        var errorCode: String? = null
            private set
        var errorMessage: String? = null
            private set
        var notImplemented = false
            private set

        override fun success(result: Any?) = answer { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }

        override fun notImplemented() = answer { notImplemented = true }

        private fun answer(block: () -> Unit) {
            check(!answered) { "Reply already submitted" }
            answered = true
            block()
        }

        override fun toString(): String = when {
            !answered -> "(no answer yet)"
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "$value"
        }
    }
}
