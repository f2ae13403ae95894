// Stand-in for the RootEncoder streaming library (not served here): the microphone is a device, so
// this only keeps whether it is muted; preparing it needs the RECORD_AUDIO permission, as on a phone.
package com.pedro.encoder.input.sources.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * Records no sound; it keeps only the muted flag.
 */
class MicrophoneSource {
    @Volatile var isMuted = false
        private set

    fun mute() { isMuted = true }
    fun unMute() { isMuted = false }

    internal fun preparer(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}
