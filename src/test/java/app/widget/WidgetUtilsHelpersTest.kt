/*
 * Checks the static helpers of WidgetUtils one by one, together with the hooks a subclass
 * overrides. The tests run under Robolectric so that windows, activities and the SDK level are
 * real or can be set. Each test passes plain inputs and asserts on the returned value, on the
 * exact exception object, or on side effects such as suppressed exceptions, the order of recorded
 * events and cleared array slots. Coroutine helpers run inside runBlocking, and the SDK-level test
 * puts back the static field it overrides.
 */
package app.widget

import android.os.Build
import android.view.View
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import audio.AudioConfig
import audio.Player
import channel.ChannelArgs
import inc.joesan.ipoem.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import reflection.ClassRef
import storage.DataUpdater
import storage.StorageIOException
import storage.WrappedFileException
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class WidgetUtilsHelpersTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each key matches one AudioConfig field by name, and removing one key checks the error for a
     * missing argument.
     */
    private val fullArgs = mapOf<String, Any?>(
        "isSpeakerphoneOn" to true, "stayAwake" to false, "contentType" to 2,
        "usageType" to 1, "audioFocus" to 3, "audioMode" to 0,
    )

    /** A caller's own playback class, recording what handleResultCode routes to it. */
    private class RecordingPlayback : WidgetUtils() {
        // Records sink and callback calls in order, so the test can check the routing of each
        // result code.
        val events = ArrayList<String>()
        override fun getCallback(): () -> Unit = { events += "callback" }
        override fun getResultSink(): (Boolean) -> Unit = { events += "sink($it)" }
        override fun isPlaying() = false
        override fun setPlaying(playing: Boolean) {}
        override fun release() {}
        override fun getAudioConfig(): AudioConfig? = null
        override fun applyAudioConfig(config: AudioConfig) {}
        override fun reset() {}
        override fun refresh() {}
        override fun getPlayer(): Player = object : Player {}
    }

    /**
     * A two-entry enum whose values array feeds enumEntriesOf.
     */
    private enum class Tone { LOW, HIGH }

    /**
     * KeyA is ElementA's own key. KeyB has the same element type but is a different object, so
     * lookups with it miss.
     */
    private object KeyA : CoroutineContext.Key<ElementA>
    private object KeyB : CoroutineContext.Key<ElementA>
    private object ElementA : CoroutineContext.Element {
        override val key: CoroutineContext.Key<*> get() = KeyA
    }

    @Test
    fun statusBarIconsGoThroughTheInsetsController() {
        // A fully set-up activity gives a real window with an insets controller.
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window
        WidgetUtils.setLightStatusBarIcons(window, false)
        // lightIcons false means dark icons, so the light-status-bar bit must be set. Only that
        // bit is masked and compared.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
        WidgetUtils.setLightStatusBarIcons(window, true)
        assertEquals(0, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
    }

    @Test
    fun belowApiLevelRStatusBarIconsGoThroughTheLightStatusBarFlag() {
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window
        val sdk = Build.VERSION.SDK_INT
        // Forcing the SDK level to Q sends setLightStatusBarIcons down its system-UI-flag branch
        // instead of the insets controller.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            // Presetting an unrelated flag checks that the helper only toggles the
            // light-status-bar bit and keeps the other bits.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            WidgetUtils.setLightStatusBarIcons(window, false)
            assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.decorView.systemUiVisibility)
            WidgetUtils.setLightStatusBarIcons(window, true)
            assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, window.decorView.systemUiVisibility)
        } finally {
            // Restores the real level, because SDK_INT is a static field shared with later tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun audioConfigIsParsedAndAMissingKeyIsNamed() {
        // The positional arguments follow the constructor order: speakerphone, stayAwake,
        // contentType, usageType, audioFocus, audioMode.
        assertEquals(AudioConfig(true, false, 2, 1, 3, 0), WidgetUtils.parseAudioConfig(ChannelArgs(fullArgs)))
        val e = assertThrows(IllegalStateException::class.java) {
            WidgetUtils.parseAudioConfig(ChannelArgs(fullArgs - "usageType"))
        }
        // The message must name the missing key, so a caller can tell which argument was absent.
        assertEquals("usageType is required", e.message)
    }

    @Test
    fun resultCodesAreRoutedToSinkAndCallback() {
        val playback = RecordingPlayback()
        // Four result codes and one enabled change yield exactly three recorded events, so some of
        // these calls route to nothing.
        for (code in listOf(-2, -1, 1, 0)) playback.handleResultCode(code)
        playback.onEnabledChanged(true)
        assertEquals(listOf("sink(true)", "sink(false)", "callback"), playback.events)
    }

    @Test
    fun fileAccessIsWrappedOnlyWhenTheProbeFails() {
        val cause = FileNotFoundException("gone")
        val dir = tmp.newFolder()
        // Probing inside an existing folder succeeds, so the original exception comes back as the
        // same object.
        assertSame(cause, WidgetUtils.diagnoseFileAccess(dir.path, cause))
        // The probe file must not be left behind in the folder after the check.
        assertFalse(File(dir, "siblingTestFile.txt").exists())

        // The folder does not exist, so the probe fails and the cause is wrapped, kept as the
        // wrapper's cause.
        val wrapped = WidgetUtils.diagnoseFileAccess(File(dir, "missing").path, cause)
        assertTrue(wrapped is WrappedFileException)
        assertSame(cause, wrapped.cause)
    }

    @Test
    fun fileOperationsPassResultsAndDescribePlainIoFailures() = runBlocking {
        val file = tmp.newFile("poems.db")
        // On success the block's own result is passed through unchanged.
        assertEquals(7, WidgetUtils.runFileOperation(file) { 7 })

        val cause = IOException("disk")
        val e = assertThrows(IOException::class.java) { runBlocking { WidgetUtils.runFileOperation(file) { throw cause } } }
        // A plain IOException is rewrapped with a message that holds the canonical path and the
        // free space in digits, keeping the original as its cause.
        assertTrue(e.message!!, e.message!!.matches(Regex("Inoperable file: canonical\\[${Regex.escape(file.canonicalPath)}] freeSpace\\[\\d+]")))
        assertSame(cause, e.cause)

        // An already-described storage failure and a non-I/O exception are both rethrown as the
        // same objects, without wrapping.
        for (failure in listOf(StorageIOException("described"), IllegalStateException("logic"))) {
            val thrown = assertThrows(Exception::class.java) { runBlocking { WidgetUtils.runFileOperation(file) { throw failure } } }
            assertSame(failure, thrown)
        }
    }

    @Test
    fun cleanupsAllRunAndTheFirstFailureCarriesTheLater() {
        val ran = ArrayList<Int>()
        val first = IllegalStateException("first")
        val third = IOException("third")
        val e = assertThrows(IllegalStateException::class.java) {
            runBlocking {
                // All three cleanups must run even though the first throws. The first failure is
                // thrown, and the later one is attached to it as suppressed.
                WidgetUtils.runUpdateWithCleanups(listOf("a")) { step ->
                    step.pendingActions += { ran += 1; throw first }
                    step.pendingActions += { ran += 2 }
                    step.pendingActions += { ran += 3; throw third }
                }
            }
        }
        assertSame(first, e)
        // The second action succeeds, so only the third failure appears among the suppressed
        // exceptions.
        assertEquals(listOf(third), e.suppressed.toList())
        assertEquals(listOf(1, 2, 3), ran)

        // When the updater itself throws, the actions it queued do not run, so ran stays
        // unchanged.
        val failing = DataUpdater { step -> step.pendingActions += { ran += 4 }; throw IOException("update") }
        assertThrows(IOException::class.java) { runBlocking { WidgetUtils.runUpdateWithCleanups(emptyList<Any>(), failing) } }
        assertEquals(listOf(1, 2, 3), ran)
    }

    @Test
    fun closeFailureIsThrownOrAttachedToTheCause() {
        val failure = IOException("close")
        val closeable = Closeable { throw failure }
        // With no cause to attach to, the close failure itself is thrown.
        assertSame(failure, assertThrows(IOException::class.java) { WidgetUtils.closeWithCause(closeable, null) })

        val cause = RuntimeException("read")
        // With a cause, the close failure is added to its suppressed list and nothing is thrown.
        WidgetUtils.closeWithCause(closeable, cause)
        assertEquals(listOf(failure), cause.suppressed.toList())
    }

    @Test
    fun reflectionChecksAndBoxedTypes() {
        assertTrue(WidgetUtils.checkReflectively("ok") { true })
        assertFalse(WidgetUtils.checkReflectively("false") { false })
        // ClassNotFoundException counts as a false check. Other exceptions, such as the next case,
        // propagate.
        assertFalse(WidgetUtils.checkReflectively("class") { throw ClassNotFoundException("x") })
        assertThrows(IllegalArgumentException::class.java) {
            WidgetUtils.checkReflectively("other") { throw IllegalArgumentException("x") }
        }
        // A primitive int class maps to its boxed type, and a reference class is returned as is.
        assertEquals(Integer::class.java, WidgetUtils.javaObjectType(ClassRef(Int::class.javaPrimitiveType!!)))
        assertEquals(String::class.java, WidgetUtils.javaObjectType(ClassRef(String::class.java)))
    }

    @Test
    fun contextAndCollectionHelpers() {
        // The element is returned only when the asked key is its own key, otherwise null.
        assertSame(ElementA, WidgetUtils.elementForKey(ElementA, KeyA))
        assertNull(WidgetUtils.elementForKey(ElementA, KeyB))
        // Removing the element's own key leaves the empty context, and any other key leaves the
        // element itself.
        assertSame(EmptyCoroutineContext, WidgetUtils.minusKeyOf(ElementA, KeyA))
        assertSame(ElementA, WidgetUtils.minusKeyOf(ElementA, KeyB))

        val entries = WidgetUtils.enumEntriesOf(Tone.values())
        assertEquals(listOf(Tone.LOW, Tone.HIGH), entries)
        // The cast to java.util.List reaches add, which the read-only Kotlin List hides, to show
        // that the list rejects changes.
        assertThrows(UnsupportedOperationException::class.java) { @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN") (entries as java.util.List<Enum<*>>).add(Tone.LOW) }
        // The singleton list rejects additions even when cast to a mutable list.
        assertThrows(UnsupportedOperationException::class.java) {
            (WidgetUtils.singletonListOf("one") as MutableList<String>).add("two")
        }

        val array = arrayOf<Any?>(1, 2, 3, 4)
        // The range is half-open: 1 until 3 clears indices 1 and 2 and leaves index 3 alone.
        WidgetUtils.clearRange(array, 1, 3)
        assertEquals(listOf(1, null, null, 4), array.toList())
        // An end of 5 is past the four-element array, so the call throws instead of clearing the
        // slots in range.
        assertThrows(IndexOutOfBoundsException::class.java) { WidgetUtils.clearRange(array, 2, 5) }

        // Lower-to-upper case changes and spaces both become underscore breaks, so "fooBar baz"
        // becomes FOO_BAR_BAZ.
        assertEquals("FOO_BAR_BAZ", WidgetUtils.toUpperSnakeCase("fooBar baz"))
    }
}
