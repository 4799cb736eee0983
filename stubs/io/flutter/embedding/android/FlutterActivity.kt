// Stand-in for the Flutter embedding's FlutterActivity (no Flutter engine is served anywhere, and
// no Dart VM runs here): onCreate makes the engine and hands it to configureFlutterEngine, where
// the app registers its channels; the Dart side is then played through the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
