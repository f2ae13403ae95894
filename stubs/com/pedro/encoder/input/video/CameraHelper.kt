// Stand-in for the RootEncoder streaming library (not served here).
package com.pedro.encoder.input.video

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

object CameraHelper {
    enum class Facing { BACK, FRONT }

    /** The display's rotation, in degrees. */
    fun getCameraOrientation(context: Context): Int =
        context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).rotation * 90
}
