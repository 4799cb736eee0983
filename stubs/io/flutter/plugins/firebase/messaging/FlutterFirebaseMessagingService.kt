// Stand-in for the firebase_messaging Flutter plug-in's service, which no registry serves: the
// app's push service extends it, and it hands everything to the real FirebaseMessagingService.
package io.flutter.plugins.firebase.messaging

import com.google.firebase.messaging.FirebaseMessagingService

open class FlutterFirebaseMessagingService : FirebaseMessagingService()
