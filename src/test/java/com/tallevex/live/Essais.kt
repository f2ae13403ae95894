/*
 * Gives each test a fresh Moteur and waits for results that worker threads post back to the main
 * looper.
 */
package com.tallevex.live

import android.os.Looper
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Test helpers: a new engine for each test (it is a singleton), and a wait for what other threads report. */
class MoteurNeuf : ExternalResource() {
    private val champ = Moteur::class.java.getDeclaredField("instance").apply { isAccessible = true }

    override fun before() = champ.set(null, null)

    override fun after() {
        (champ.get(null) as Moteur?)?.run { arreter(); arreterApercu() }
        champ.set(null, null)
    }
}

/** Runs what other threads post to the main thread until [ok] holds (10 s at most). */
fun attendre(ok: () -> Boolean) {
    // 500 tries with a 20 ms sleep each make about 10 s; the looper is drained before each check
    // so posted results land first.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ok()) return
        Thread.sleep(20)
    }
    fail("délai dépassé")
}
