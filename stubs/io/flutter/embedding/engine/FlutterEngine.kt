// Stand-in for the Flutter engine's FlutterEngine: it only holds the DartExecutor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's, whose constructors all need one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
