// Stand-in for Flutter's FlutterEngine: no Dart VM, only the executor whose messenger carries the
// channels between the app and the Dart side that tests and the start example play.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
