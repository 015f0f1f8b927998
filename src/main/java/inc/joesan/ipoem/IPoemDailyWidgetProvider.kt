package inc.joesan.ipoem

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.WidgetUtils

/**
 * The home-screen poem widget: each update binds the widget through WidgetUtils, and the next
 * button's broadcast moves every placed widget on to the next poem of the pool.
 */
class IPoemDailyWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            WidgetUtils.updateWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "inc.joesan.ipoem.ACTION_NEXT_POEM") {
            // Same file and key that updateWidget reads; updateWidget wraps the index to the pool.
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            prefs.edit().putInt("ipoem_widget_pool_idx", prefs.getInt("ipoem_widget_pool_idx", 0) + 1).apply()
            WidgetUtils.updateAllWidgets(context)
        } else {
            super.onReceive(context, intent)
        }
    }
}
