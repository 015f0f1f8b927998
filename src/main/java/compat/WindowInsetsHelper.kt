package compat

import android.view.Window
import android.view.WindowInsetsController

/**
 * Status-bar appearance through the insets controller, API level R and above.
 */
object WindowInsetsHelper {
    /**
     * Light icons clear APPEARANCE_LIGHT_STATUS_BARS; dark icons set it.
     */
    fun setLightStatusBarIcons(window: Window, lightIcons: Boolean) {
        val appearance = if (lightIcons) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        window.insetsController?.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }
}
