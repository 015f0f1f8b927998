/*
 * Builds and pushes the home-screen poem widget from a JSON payload stored in shared preferences,
 * and also holds static helpers for status-bar flags, file-error diagnostics, audio-config
 * parsing, reflection checks and coroutine-context lookups. updateAllWidgets finds every placed
 * instance of the widget provider and calls updateWidget for each one. updateWidget reads the
 * payload, picks a poem from a pool by a stored index, and binds text, colors and two click
 * intents. Subclasses supply playback state, audio config and two callbacks, and handleResultCode
 * routes integer codes onto those callbacks. The file helpers chain: runFileOperation sends plain
 * I/O failures through describeParentFailure to inoperableFileException.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.os.Parcel
import android.os.Process
import android.util.Log
import audio.AudioConfig
import audio.Player
import channel.ChannelArgs
import compat.WindowInsetsHelper
import enums.EnumArrayList
import inc.joesan.ipoem.IPoemDailyWidgetProvider
import inc.joesan.ipoem.R
import reflection.ClassRef
import storage.DataUpdater
import storage.StorageIOException
import storage.UpdateStep
import storage.WrappedFileException
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Subclasses supply playback control and audio configuration; the only concrete instance logic is
 * onEnabledChanged and the result-code routing at the bottom.
 */
abstract class WidgetUtils {
    /**
     * handleResultCode invokes this callback for result code 1.
     */
    abstract fun getCallback(): () -> Unit

    /**
     * handleResultCode passes true to this sink for code -2 and false for code -1.
     */
    abstract fun getResultSink(): (Boolean) -> Unit

    abstract fun isPlaying(): Boolean

    abstract fun setPlaying(playing: Boolean)
    
    abstract fun release()
    
    abstract fun getAudioConfig(): AudioConfig?

    abstract fun applyAudioConfig(config: AudioConfig)

    abstract fun reset()
    
    abstract fun refresh()

    abstract fun getPlayer(): Player

    companion object {
        /**
         * On API level R and above the work goes to WindowInsetsHelper; below that, the decor
         * view's legacy systemUiVisibility bits are edited directly.
         */
        fun setLightStatusBarIcons(window: android.view.Window, lightIcons: Boolean) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                WindowInsetsHelper.setLightStatusBarIcons(window, lightIcons)
            } else {
                val decorView = window.decorView
                var systemUiVisibility = decorView.systemUiVisibility
                systemUiVisibility = if (lightIcons) {
                    // When lightIcons is true, the light-status-bar flag (dark icons) is cleared
                    // with AND-NOT; all other bits stay as they were.
                    systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                } else {
                    // When lightIcons is false, the same flag is OR-ed in.
                    systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                // The edited value takes effect only once it is written back to the decor view.
                decorView.systemUiVisibility = systemUiVisibility
            }
        }

        /**
         * Converts camelCase or space-separated text to UPPER_SNAKE_CASE.
         */
        fun toUpperSnakeCase(name: String): String {
            // Inserts an underscore before each uppercase letter that follows some other
            // character, e.g. "fooBar" becomes "foo_Bar".
            val step1 = java.util.regex.Pattern.compile("(.)(\\p{Upper})").matcher(name).replaceAll("$1_$2")
            // Spaces between two characters then become underscores, e.g. "foo bar" becomes
            // "foo_bar", before everything is uppercased.
            val step2 = java.util.regex.Pattern.compile("(.) (.)").matcher(step1).replaceAll("$1_$2")
            // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
            return step2.uppercase(java.util.Locale.ROOT)
        }

        fun updateAllWidgets(context: android.content.Context) {
            val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context)
            val componentName = android.content.ComponentName(
                context,
                inc.joesan.ipoem.IPoemDailyWidgetProvider::class.java,
            )
            // Returns an empty array when no widget is placed, so the loop does nothing.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (widgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, widgetId)
            }
        }

        fun updateWidget(
            context: android.content.Context,
            appWidgetManager: android.appwidget.AppWidgetManager,
            widgetId: Int,
        ) {
            // Reads the preferences file used by Flutter's shared_preferences plugin, where keys
            // written from Dart carry the "flutter." prefix.
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", android.content.Context.MODE_PRIVATE)
            
            // Default styles & content
            var appName = "爱诗歌"
            var slug = "jingyesi"
            var title = "静夜思"
            var author = "李白"
            var dynasty = "唐"
            var excerpt = "床前明月光，疑是地上霜。\n举头望明月，低头思故乡。"
            
            // These colors stay in effect when the payload is missing or a hex value does not
            // parse.
            var bgColor = Color.parseColor("#F9F6F0")
            var fgColor = Color.parseColor("#1E1C1A")
            var mutedColor = Color.parseColor("#6E655B")
            var accentColor = Color.parseColor("#B83B2A")

            val payloadJson = prefs.getString("flutter.ipoem_daily_widget_payload", null)
            // A missing or blank payload leaves every default untouched, and the widget still
            // renders.
            if (!payloadJson.isNullOrBlank()) {
                try {
                    val json = org.json.JSONObject(payloadJson)
                    appName = json.optString("appName", appName)
                    bgColor = parseColorOrDefault(json.optString("bgHex"), bgColor)
                    fgColor = parseColorOrDefault(json.optString("fgHex"), fgColor)
                    mutedColor = parseColorOrDefault(json.optString("mutedHex"), mutedColor)
                    accentColor = parseColorOrDefault(json.optString("accentHex"), accentColor)

                    val pool = json.optJSONArray("pool")
                    // The pool index is read under its own key with a default of 0, independent of
                    // the payload.
                    val idx = prefs.getInt("ipoem_widget_pool_idx", 0)

                    // The index wraps around the pool size, e.g. with 5 poems and a stored index
                    // of 7, 7 % 5 = 2 picks the third poem.
                    val activePoem = if (pool != null && pool.length() > 0) {
                        val safeIdx = idx % pool.length()
                        pool.getJSONObject(safeIdx)
                    } else {
                        // With no pool or an empty pool, the payload's top level is read as the
                        // poem itself.
                        json
                    }

                    slug = activePoem.optString("slug", slug)
                    title = activePoem.optString("title", title)
                    author = activePoem.optString("author", author)
                    dynasty = activePoem.optString("dynasty", dynasty)

                    val linesArr = activePoem.optJSONArray("lines")
                    if (linesArr != null && linesArr.length() > 0) {
                        val sb = StringBuilder()
                        val maxLines = minOf(linesArr.length(), 4)
                        for (i in 0 until maxLines) {
                            if (i > 0) sb.append('\n')
                            sb.append(linesArr.getString(i))
                        }
                        excerpt = sb.toString()
                    } else {
                        // The excerpt field is used only when there is no non-empty lines array.
                        excerpt = activePoem.optString("excerpt", excerpt)
                    }
                } catch (e: Exception) {
                    // Keep whatever was read before the error
                }
            }

            // Build the RemoteViews
            val views = android.widget.RemoteViews(context.packageName, R.layout.ipoem_daily_widget)
            // RemoteViews calls setBackgroundColor on the root view by name, so the method name
            // string must match the view's method.
            views.setInt(R.id.widget_root, "setBackgroundColor", bgColor)
            // The brand text combines the app name from the payload with a fixed suffix.
            views.setTextViewText(R.id.widget_brand, "$appName · 每日一诗")
            views.setTextColor(R.id.widget_brand, accentColor)
            views.setTextColor(R.id.widget_next_btn, accentColor)
            views.setTextViewText(R.id.widget_title, title)
            views.setTextColor(R.id.widget_title, fgColor)
            // Author text takes the form "〔dynasty〕author", e.g. dynasty 唐 gives "〔唐〕" followed by
            // the name.
            views.setTextViewText(R.id.widget_author, "〔$dynasty〕$author")
            views.setTextColor(R.id.widget_author, mutedColor)
            views.setTextViewText(R.id.widget_excerpt, excerpt)
            views.setTextColor(R.id.widget_excerpt, fgColor)

            // Click Action 1: Main Card -> Open App to slug
            val openIntent = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("ipoem://poem/$slug"),
            )
            // The explicit class sends the deep link straight to that activity, and the slug in
            // the URI tells it which poem to open.
            openIntent.setClass(context, inc.joesan.ipoem.MainActivity::class.java)
            openIntent.addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            // Using widgetId as the request code keeps each widget's open intent separate, so
            // FLAG_UPDATE_CURRENT for one widget does not replace another's.
            val openPendingIntent = android.app.PendingIntent.getActivity(
                context,
                widgetId,
                openIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, openPendingIntent)

            // Click Action 2: Next Button -> broadcast to our own widget provider
            val nextIntent = Intent(context, IPoemDailyWidgetProvider::class.java).apply {
                action = "inc.joesan.ipoem.ACTION_NEXT_POEM"
            }
            // The next-button broadcast uses widgetId + 1000 as its request code, e.g. widget 7
            // gets 7 for open and 1007 for next.
            val nextPendingIntent = android.app.PendingIntent.getBroadcast(
                context,
                widgetId + 1000,
                nextIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            // The provider receives this custom action and is expected to advance the pool index.
            views.setOnClickPendingIntent(R.id.widget_next_btn, nextPendingIntent)

            // Nothing appears on screen until this call hands the built views to the widget host.
            appWidgetManager.updateAppWidget(widgetId, views)
        }

        /**
         * Null, blank and unparseable strings all fall back, e.g. "#FF0000" parses to red while
         * "red!" returns fallback.
         */
        fun parseColorOrDefault(hex: String?, fallback: Int): Int {
            if (hex.isNullOrBlank()) return fallback
            return try {
                Color.parseColor(hex)
            } catch (e: Exception) {
                fallback
            }
        }

        /**
         * Being inline, the lambda runs in the caller's frame. Only ClassNotFoundException and
         * NoSuchMethodException are turned into false, and every other throwable propagates.
         */
        inline fun checkReflectively(
            tag: String,
            check: () -> Boolean,
        ): Boolean = try {
            check().also { passed ->
                if (!passed) {
                    // A false result is logged with the tag as the message; a true result passes
                    // through silently.
                    Log.e("ReflectionGuard", tag)
                }
            }
        } catch (e: ClassNotFoundException) {
            Log.e("ReflectionGuard", "ClassNotFound: $tag")
            false
        } catch (e: NoSuchMethodException) {
            Log.e("ReflectionGuard", "NoSuchMethod: $tag")
            false
        }

        /**
         * Returns either the original cause or a WrappedFileException around it, depending on
         * whether the user is locked and a write probe fails.
         */
        fun diagnoseFileAccess(
            path: String?,
            cause: FileNotFoundException,
        ): Exception {
            var userIsUnlocked = false
            // Reflection errors are attached here as suppressed, so the returned cause still
            // records why the lock check failed.
            var returnedCause: Exception = cause
            try {
                val systemProperties = Class.forName("android.os.SystemProperties")
                val get = systemProperties.getMethod("get", String::class.java, String::class.java)
                val userId: Int =
                    try {
                        // The user id is read as the first int of the parceled user handle; any
                        // failure falls back to 0.
                        val parcel = Parcel.obtain()
                        Process.myUserHandle().writeToParcel(parcel, 0 /* flags */)
                        parcel.setDataPosition(0)
                        parcel.readInt().also { parcel.recycle() }
                    } catch (unused: Throwable) {
                        Log.d(
                            "DirectBootExceptionUtil",
                            "Error when reading current user id. Selected default user id `0`.",
                        )
                        0
                    }
                // Reads the system property for this user through the reflected get(key, default),
                // with "false" returned when the property is absent.
                val ceAvailable = get.invoke(null, "sys.user.$userId.ce_available", "false") as String
                userIsUnlocked = ceAvailable == "true"
            } catch (e: Throwable) {
                returnedCause.addSuppressed(e)
            }
            // The probe runs when the user is not known to be unlocked, which includes the case
            // where the reflection above failed.
            if (!userIsUnlocked && path != null) {
                // A stale probe file is removed first so that createNewFile really exercises
                // creating a file in the directory.
                val probe = File(path, "siblingTestFile.txt")
                if (probe.exists()) {
                    probe.delete()
                }
                try {
                    probe.createNewFile()
                } catch (e: IOException) {
                    // Only an IOException from the probe swaps in the wrapped exception; the
                    // finally block removes the probe either way.
                    returnedCause = WrappedFileException(cause)
                } finally {
                    probe.delete()
                }
            }
            return returnedCause
        }

        /**
         * Parse AudioConfig from channel arguments; every field is required.
         */
        fun parseAudioConfig(args: ChannelArgs): AudioConfig? {
            // Keys are checked in this order, so the first missing one raises an
            // IllegalStateException naming it; null is never returned.
            val isSpeakerphoneOn = args.get<Boolean>("isSpeakerphoneOn") ?: error("isSpeakerphoneOn is required")
            val stayAwake = args.get<Boolean>("stayAwake") ?: error("stayAwake is required")
            val contentType = args.get<Int>("contentType") ?: error("contentType is required")
            val usageType = args.get<Int>("usageType") ?: error("usageType is required")
            val audioFocus = args.get<Int>("audioFocus") ?: error("audioFocus is required")
            val audioMode = args.get<Int>("audioMode") ?: error("audioMode is required")
            return AudioConfig(
                isSpeakerphoneOn = isSpeakerphoneOn,
                stayAwake = stayAwake,
                contentType = contentType,
                usageType = usageType,
                audioFocus = audioFocus,
                audioMode = audioMode,
            )
        }

        /**
         * Runs a file operation and wraps plain I/O failures with diagnostics about the file.
         */
        suspend fun <R> runFileOperation(file: File, block: suspend () -> R): R {
            try {
                // Failures that are not IOException pass through untouched.
                return block()
            } catch (e: IOException) {
                // A StorageIOException is rethrown as it is, and only other IOExceptions are
                // replaced by the diagnostic built from the file and its parent.
                if (e !is StorageIOException) {
                    // The file state is probed before the diagnostic exception is built.
                    if (file.exists()) {
                        file.isFile
                        file.canRead()
                        file.canWrite()
                    }
                    throw describeParentFailure(file, e)
                }
                throw e
            }
        }

        /**
         * Runs the update step, then every collected follow-up action. The first failure
         * is rethrown after all actions ran, with later failures attached as suppressed.
         */
        suspend fun runUpdateWithCleanups(items: List<*>, updater: DataUpdater) {
            val pendingActions = ArrayList<suspend () -> Unit>()
            // The update step receives the mutable list and adds follow-up actions to it; if
            // update itself throws, none of them run.
            updater.update(UpdateStep(items, pendingActions, null))
            var failure: Throwable? = null
            for (action in pendingActions) {
                try {
                    action()
                } catch (e: Throwable) {
                    // Keeping the first failure and adding later ones as suppressed means no error
                    // is lost, e.g. failures A then B throw A with B attached.
                    val first = failure
                    if (first == null) {
                        failure = e
                    } else {
                        first.addSuppressed(e)
                    }
                }
            }
            failure?.let { throw it }
        }

        fun inoperableFileException(file: File, cause: IOException): IOException {
            // Example message: "Inoperable file: canonical[/data/x] freeSpace[1024]", with the
            // original IOException as the cause.
            val builder = StringBuilder("Inoperable file:")
            try {
                builder.append(" canonical[" + file.canonicalPath + "] freeSpace[" + file.freeSpace + "]")
            } catch (e: IOException) {
                // Resolving canonicalPath can throw, and in that case a fixed note replaces the
                // metadata.
                builder.append(" failed to attach additional metadata")
            }
            return IOException(builder.toString(), cause)
        }

        fun describeParentFailure(file: File, cause: IOException): IOException {
            // A file with no parent goes straight to the same diagnostic, with no parent probe.
            val parentFile = file.parentFile ?: return inoperableFileException(file, cause)
            // The parent's state is probed before the diagnostic exception is built.
            if (parentFile.exists()) {
                parentFile.isFile
                parentFile.canRead()
                parentFile.canWrite()
            }
            return inoperableFileException(file, cause)
        }

        /**
         * Closes [closeable]; a failure while closing is attached to [cause] when one is given.
         */
        fun closeWithCause(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                // Without a cause, any close failure propagates to the caller.
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (e: Throwable) {
                    // With a cause, a close failure is attached to it as suppressed and is not
                    // thrown.
                    cause.addSuppressed(e)
                }
            }
        }

        fun enumEntriesOf(entries: Array<out Enum<*>>): EnumArrayList = EnumArrayList(entries)

        fun elementForKey(
            element: CoroutineContext.Element,
            key: CoroutineContext.Key<*>,
        ): CoroutineContext.Element? {
            // Mirrors a single element's get: the element is returned only when its own key equals
            // the requested key.
            if (element.key == key) {
                return element
            }
            return null
        }

        /**
         * Returns the boxed class for a primitive class reference, else the class itself.
         */
        fun javaObjectType(classRef: ClassRef): Class<*> {
            // Non-primitive classes come back unchanged, and primitives map to their wrapper, e.g.
            // int to java.lang.Integer.
            val jClass = classRef.jClass
            if (jClass.isPrimitive) {
                when (jClass.name) {
                    "double" -> return java.lang.Double::class.java
                    "int" -> return java.lang.Integer::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return java.lang.Character::class.java
                    "long" -> return java.lang.Long::class.java
                    "void" -> return java.lang.Void::class.java
                    "boolean" -> return java.lang.Boolean::class.java
                    "float" -> return java.lang.Float::class.java
                    "short" -> return java.lang.Short::class.java
                }
            }
            return jClass
        }

        fun isContentSizingEnabled(context: Context): Boolean {
            val applicationContext = context.applicationContext
            // A NameNotFoundException is logged and treated as having no metadata.
            val metaData: Bundle? = try {
                applicationContext.packageManager
                    .getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA).metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata", e)
                null
            }
            // Both a missing metadata bundle and a missing key result in false.
            return metaData?.getBoolean("io.flutter.embedding.android.EnableContentSizing", false) ?: false
        }

        /**
         * Collections.singletonList is immutable, so adding or setting elements throws
         * UnsupportedOperationException.
         */
        fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

        /**
         * Mirrors minusKey for one element: a matching key leaves the empty context, otherwise the
         * element itself remains.
         */
        fun minusKeyOf(
            element: CoroutineContext.Element,
            key: CoroutineContext.Key<*>,
        ): CoroutineContext = if (element.key == key) EmptyCoroutineContext else element

        fun clearRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
            // Clears indices from fromIndex inclusive to toIndex exclusive; when fromIndex >=
            // toIndex nothing changes, and out-of-range indices throw.
            for (i in fromIndex until toIndex) {
                array[i] = null
            }
        }
    }

    /**
     * The default does nothing; subclasses override it to react.
     */
    open fun onEnabledChanged(value: Boolean) {}

    /**
     * Routes an audio focus change code to the matching handler; other codes are ignored.
     */
    fun handleResultCode(resultCode: Int) {
        // Codes other than -2, -1 and 1 fall through the when without effect.
        when (resultCode) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> getResultSink()(true)
            AudioManager.AUDIOFOCUS_LOSS -> getResultSink()(false)
            AudioManager.AUDIOFOCUS_GAIN -> getCallback()()
        }
    }
}
