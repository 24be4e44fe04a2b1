// Stand-in for the Flutter engine's FlutterActivity, which is not served here: an Activity that
// creates a FlutterEngine in onCreate and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made in onCreate; the Dart side reaches the channels through its messenger. */
    var flutterEngine: FlutterEngine? = null
        private set

    /**
     * Only makes the engine, while Flutter's also shows a FlutterView and runs the Dart
     * entrypoint.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit
}
