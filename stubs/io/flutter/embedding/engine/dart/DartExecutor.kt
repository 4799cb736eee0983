// Stand-in for Flutter's DartExecutor: holds the messenger that the channels are registered on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
