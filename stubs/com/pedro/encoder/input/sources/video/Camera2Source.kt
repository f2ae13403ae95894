// Stand-in for the RootEncoder streaming library (not served here): the camera is a device, so this
// only keeps which side is filmed; opening it needs the CAMERA permission, as on a phone.
package com.pedro.encoder.input.sources.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.pedro.encoder.input.video.CameraHelper

/**
 * Drives no camera device; switchCamera only flips the stored facing side.
 */
class Camera2Source(private val context: Context) {
    var cameraFacing = CameraHelper.Facing.BACK
        private set

    fun switchCamera() {
        cameraFacing = if (cameraFacing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    }

    internal fun ouvrir() {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("permission CAMERA refusée")
    }
}
