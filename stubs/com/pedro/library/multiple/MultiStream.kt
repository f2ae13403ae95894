// Stand-in for the RootEncoder streaming library (not served here). Camera, microphone, encoder and
// renderer are devices: the renderer makes plain frames (a camera placeholder under the filters'
// image) at the prepared fps, shows them on the preview surface, reports the frames really made each
// second (on the renderer thread) and appends each one (JPEG) to the record file. Each RTMP slot opens a real TCP connection to
// the host and port of its URL; no RTMP is spoken over it.
package com.pedro.library.multiple

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.video.CameraHelper
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class GlInterface {
    internal val filtres = java.util.concurrent.CopyOnWriteArrayList<ImageFilterRender>()
    fun clearFilters() = filtres.clear()
    fun addFilter(filtre: ImageFilterRender) { filtres.add(filtre) }
}

/**
 * The RTSP, SRT and UDP checkers are ignored and nothing is encoded, while the library encodes and
 * streams.
 */
class MultiStream(
    private val context: Context,
    private val rtmpCheckers: Array<ConnectChecker>,
    // Checkers of the other protocols, which the app does not use.
    rtspCheckers: Array<ConnectChecker>?, srtCheckers: Array<ConnectChecker>?, udpCheckers: Array<ConnectChecker>?,
    private val camera: Camera2Source,
    private val micro: MicrophoneSource,
) {
    val glInterface = GlInterface()
    private var largeur = 0
    private var hauteur = 0
    private var fps = 30
    private var fpsListener: ((Int) -> Unit)? = null
    @Volatile private var rendu: Thread? = null
    @Volatile private var vue: SurfaceView? = null
    private var enregistrement: OutputStream? = null
    private val connexions = arrayOfNulls<Socket>(rtmpCheckers.size)

    val isOnPreview: Boolean get() = rendu != null

    fun setFpsListener(listener: (Int) -> Unit) { fpsListener = listener }

    /**
     * Only range-checks bitrate and ignores iFrameInterval, configuring no encoder as the library
     * would.
     */
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, iFrameInterval: Int, rotation: Int): Boolean {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) return false
        val debout = rotation == 90 || rotation == 270
        largeur = if (debout) height else width
        hauteur = if (debout) width else height
        this.fps = fps
        return true
    }

    /**
     * Ignores every argument and only checks the RECORD_AUDIO permission, while the library sets
     * up the microphone and an audio encoder.
     */
    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean =
        micro.preparer(context)

    /**
     * autoHandle is ignored.
     */
    fun startPreview(surfaceView: SurfaceView, autoHandle: Boolean) {
        camera.ouvrir()
        stopPreview()
        vue = surfaceView
        val t = thread(start = false, isDaemon = true, name = "rendu") { rendre() }
        rendu = t
        t.start()
    }

    fun stopPreview() {
        val t = rendu ?: return
        rendu = null
        t.interrupt()
        t.join()
    }

    private fun rendre() {
        val image = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        // Rounded up, and counted from each frame's start (no catch-up after a late frame), so that a
        // second never holds more than fps frames.
        val periode = (1_000_000_000L + fps - 1) / fps
        var seconde = System.nanoTime()
        var images = 0
        while (rendu === Thread.currentThread()) {
            val debut = System.nanoTime()
            if (debut - seconde >= 1_000_000_000L) {
                fpsListener?.invoke(images)
                images = 0
                seconde += 1_000_000_000L
            }
            // The camera placeholder: one plain colour for each side.
            canvas.drawColor(if (camera.cameraFacing == CameraHelper.Facing.BACK) Color.DKGRAY else Color.GRAY)
            glInterface.filtres.forEach { it.dessiner(canvas) }
            synchronized(this) { enregistrement?.let { image.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
            vue?.holder?.let { h ->
                if (h.surface?.isValid == true) h.lockCanvas()?.let { c ->
                    c.drawBitmap(image, null, Rect(0, 0, c.width, c.height), null)
                    h.unlockCanvasAndPost(c)
                }
            }
            images++
            val attente = debut + periode - System.nanoTime()
            try {
                if (attente > 0) Thread.sleep(attente / 1_000_000, (attente % 1_000_000).toInt())
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /**
     * Writes JPEG frames back to back, not a video file, and never calls listener.
     */
    fun startRecord(path: String, listener: ((String) -> Unit)?, onStatus: (String) -> Unit) {
        synchronized(this) { enregistrement = FileOutputStream(path) }
        onStatus("started")
    }

    fun stopRecord() {
        synchronized(this) {
            enregistrement?.close()
            enregistrement = null
        }
    }

    /**
     * type is ignored and no RTMP handshake or publishing happens, unlike the library.
     */
    fun startStream(type: MultiType, index: Int, url: String) {
        val checker = rtmpCheckers[index]
        checker.onConnectionStarted(url)
        val socket = Socket()
        synchronized(connexions) {
            connexions[index]?.close()
            connexions[index] = socket
        }
        thread(isDaemon = true, name = "rtmp-$index") {
            val m = Regex("^(rtmps?)://([^/:]+)(?::(\\d+))?").find(url.trim())
            if (m == null) {
                checker.onConnectionFailed("Adresse illisible")
                return@thread
            }
            val (schema, hote, port) = m.destructured
            val p = port.toIntOrNull() ?: if (schema == "rtmps") 443 else 1935
            try {
                socket.connect(InetSocketAddress(hote, p), 10_000)
            } catch (e: Exception) {
                if (!socket.isClosed) checker.onConnectionFailed("$hote:$p : ${e.message ?: e.javaClass.simpleName}")
                return@thread
            }
            checker.onConnectionSuccess()
            try {
                val entree = socket.getInputStream()
                val tampon = ByteArray(4096)
                while (entree.read(tampon) >= 0) Unit
            } catch (_: Exception) {
            }
            // A socket closed here was closed by stopStream; otherwise the server ended or reset it.
            if (!socket.isClosed) {
                socket.close()
                checker.onDisconnect()
            }
        }
    }

    fun stopStream(type: MultiType, index: Int) {
        synchronized(connexions) {
            connexions[index]?.close()
            connexions[index] = null
        }
    }

    fun stopStream() {
        connexions.indices.forEach { stopStream(MultiType.RTMP, it) }
    }
}
