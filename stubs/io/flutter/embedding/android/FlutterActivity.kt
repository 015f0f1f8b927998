/*
 * Stand-in for the Flutter engine's FlutterActivity, which no registry here serves: a plain
 * Activity that shows nothing, so that MainActivity can be declared and started.
 */
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
