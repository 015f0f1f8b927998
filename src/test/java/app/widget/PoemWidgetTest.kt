/*
 * Drives the poem widget provider under Robolectric and checks what the widget views show. Each
 * test stores a JSON payload and a pool index in the preferences file the provider reads, creates
 * widgets through the shadow widget manager, and then reads text, colours or the started intent
 * back from the rendered views. The next-button test relies on the provider's broadcast handler
 * raising the stored index and redrawing every widget, so it idles the main looper before it
 * checks.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import inc.joesan.ipoem.IPoemDailyWidgetProvider
import inc.joesan.ipoem.MainActivity
import inc.joesan.ipoem.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PoemWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow manager creates widgets and keeps their rendered views for inspection.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * This is the same file and keys that the provider and updateWidget read.
     */
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * The payload covers edge cases: mutedHex cannot be parsed, the first poem has five lines, and
     * the second poem has only an excerpt and no lines.
     */
    private val payload = """{"appName":"爱诗歌","bgHex":"#101010","fgHex":"#FAFAFA","mutedHex":"nope","accentHex":"#C0392B",
        "pool":[{"slug":"chunxiao","title":"春晓","author":"孟浩然","dynasty":"唐","lines":["春眠不觉晓","处处闻啼鸟","夜来风雨声","花落知多少","extra"]},
        {"slug":"denggao","title":"登高","author":"杜甫","dynasty":"唐","excerpt":"风急天高猿啸哀"}]}"""

    /**
     * The double-bang fails the test with a null-pointer error if the rendered view has no view
     * with that id.
     */
    private fun text(widgetId: Int, viewId: Int): TextView = widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!

    @Test
    fun showsThePoolPoemAtTheStoredIndexInThePayloadColours() {
        // The stored index 2 over a two-poem pool wraps to 0 (2 mod 2), so the first poem is
        // expected.
        prefs.edit().putString("flutter.ipoem_daily_widget_payload", payload).putInt("ipoem_widget_pool_idx", 2).commit()
        val id = widgets.createWidget(IPoemDailyWidgetProvider::class.java, R.layout.ipoem_daily_widget)

        // The brand line is the payload's appName joined to a fixed suffix.
        assertEquals("爱诗歌 · 每日一诗", text(id, R.id.widget_brand).text.toString())
        assertEquals("春晓", text(id, R.id.widget_title).text.toString())
        assertEquals("〔唐〕孟浩然", text(id, R.id.widget_author).text.toString())
        // Only the first four of the five lines are expected, so the excerpt is capped at four
        // lines.
        assertEquals("春眠不觉晓\n处处闻啼鸟\n夜来风雨声\n花落知多少", text(id, R.id.widget_excerpt).text.toString())
        assertEquals(Color.parseColor("#101010"), (widgets.getViewFor(id).background as ColorDrawable).color)
        assertEquals(Color.parseColor("#FAFAFA"), text(id, R.id.widget_title).currentTextColor)
        assertEquals(Color.parseColor("#C0392B"), text(id, R.id.widget_next_btn).currentTextColor)
        // mutedHex does not parse, so the author text is expected to fall back to a fixed colour
        // rather than fail.
        assertEquals(Color.parseColor("#6E655B"), text(id, R.id.widget_author).currentTextColor)
    }

    @Test
    fun withoutPayloadShowsTheBuiltInPoem() {
        // No payload is stored here, so the widget must fall back to a poem built into the code.
        val id = widgets.createWidget(IPoemDailyWidgetProvider::class.java, R.layout.ipoem_daily_widget)

        assertEquals("静夜思", text(id, R.id.widget_title).text.toString())
        assertEquals("〔唐〕李白", text(id, R.id.widget_author).text.toString())
        assertEquals("床前明月光，疑是地上霜。\n举头望明月，低头思故乡。", text(id, R.id.widget_excerpt).text.toString())
    }

    @Test
    fun nextButtonAdvancesEveryWidgetAndWraps() {
        prefs.edit().putString("flutter.ipoem_daily_widget_payload", payload).commit()
        // Two widgets are created, so the test can check that one button click redraws both.
        val (first, second) = widgets.createWidgets(IPoemDailyWidgetProvider::class.java, R.layout.ipoem_daily_widget, 2)

        text(first, R.id.widget_next_btn).performClick()
        // The click sends a broadcast, so queued main-thread work must run before the views
        // change.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("登高", text(first, R.id.widget_title).text.toString())
        // The second poem has only an excerpt, which is shown as is in the second widget.
        assertEquals("风急天高猿啸哀", text(second, R.id.widget_excerpt).text.toString())

        text(second, R.id.widget_next_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stored index is not wrapped when it is saved: two clicks leave it at 2. Only the
        // display wraps it back to the first poem.
        assertEquals(2, prefs.getInt("ipoem_widget_pool_idx", 0))
        assertEquals("春晓", text(first, R.id.widget_title).text.toString())
    }

    @Test
    fun tappingTheCardOpensThePoemInMainActivity() {
        // Index 1 selects the second poem, whose slug must appear in the launch link.
        prefs.edit().putString("flutter.ipoem_daily_widget_payload", payload).putInt("ipoem_widget_pool_idx", 1).commit()
        val id = widgets.createWidget(IPoemDailyWidgetProvider::class.java, R.layout.ipoem_daily_widget)

        // A click on the root view fires the card's pending intent, which Robolectric records as a
        // started activity.
        widgets.getViewFor(id).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("ipoem://poem/denggao"), started.data)
    }

    @Test
    fun contentSizingFollowsTheApplicationMetaData() {
        // The test manifest carries no such meta-data, so content sizing starts disabled.
        assertFalse(WidgetUtils.isContentSizingEnabled(app))

        // The test edits the package manager's stored application info, which
        // isContentSizingEnabled is expected to read again on each call.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData = Bundle().apply { putBoolean("io.flutter.embedding.android.EnableContentSizing", true) }
        assertTrue(WidgetUtils.isContentSizingEnabled(app))
    }
}
