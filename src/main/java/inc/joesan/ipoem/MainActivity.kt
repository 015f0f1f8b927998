/*
 * Declares the activity that a tap on the poem widget card starts.
 */
package inc.joesan.ipoem

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
