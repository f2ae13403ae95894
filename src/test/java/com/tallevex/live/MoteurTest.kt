/*
 * Exercises the engine directly, without the screen. It covers platform statuses, the rule that a
 * live stops when every platform fails unless a copy is recorded, frame-rate reporting, and the
 * order of refusals from preview and start. Destinations point at loopback ports, one listening
 * and one closed, so connection success and failure are real.
 */
package com.tallevex.live

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.view.SurfaceView
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoteurTest {
    @get:Rule val neuf = MoteurNeuf()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val moteur by lazy { Moteur.obtenir(app) }

    /**
     * Grants the given permissions, then starts a preview on a new SurfaceView; null means the
     * preview started.
     */
    private fun apercu(vararg permissions: String): String? {
        shadowOf(app).grantPermissions(*permissions)
        return moteur.demarrerApercu(SurfaceView(app))
    }

    private fun locale(nom: String, port: Int) =
        Destination(nom = nom, plateforme = "autre", serveur = "rtmp://127.0.0.1:$port/live", cle = "cle-$nom")

    /**
     * Opens and closes a socket to get a port that nothing listens on, so connecting to it is
     * refused.
     */
    private fun portFerme() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }

    @Test fun statutsDesPlateformes() {
        val serveur = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        val ferme = portFerme()
        moteur.coffre.enregistrerDestinations(listOf(locale("ouvert", serveur.localPort), locale("ferme", ferme)))
        assertNull(apercu(CAMERA, RECORD_AUDIO))
        // A copy keeps the live on once both have failed, so the statuses stay in view.
        moteur.modifier(moteur.reglages.copy(enregistrer = true))
        assertNull(moteur.demarrer())
        val client = serveur.accept()
        // Waits until no platform is still waiting, then reads them in list order.
        attendre { moteur.etat.value.destinations.none { it.statut == "attente" } }
        val (ouvert, refuse) = moteur.etat.value.destinations
        assertEquals("connecte", ouvert.statut)
        assertEquals("echec", refuse.statut)
        // The failure message begins with the refused host and port.
        assertTrue(refuse.message, refuse.message.startsWith("127.0.0.1:$ferme"))
        client.close()
        // Closing the server side drops the connected platform, which then turns to failed with
        // its own message.
        attendre { moteur.etat.value.destinations[0].statut == "echec" }
        assertEquals("Connexion interrompue", moteur.etat.value.destinations[0].message)
    }

    @Test fun quandToutesEchouentLeDirectSArreteSaufSiUneCopieSEnregistre() {
        moteur.coffre.enregistrerDestinations(listOf(locale("ferme", portFerme())))
        assertNull(apercu(CAMERA, RECORD_AUDIO))
        moteur.modifier(moteur.reglages.copy(enregistrer = true))
        assertNull(moteur.demarrer())
        attendre { moteur.etat.value.destinations.single().statut == "echec" }
        assertTrue(moteur.etat.value.enDirect)
        moteur.arreter()
        moteur.modifier(moteur.reglages.copy(enregistrer = false))
        // Without a copy being recorded, the single failed platform ends the live with a general
        // error.
        assertNull(moteur.demarrer())
        attendre { !moteur.etat.value.enDirect }
        assertEquals("Aucune plateforme n'a accepté la connexion.", moteur.etat.value.erreur)
        val serveur = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        moteur.coffre.enregistrerDestinations(listOf(locale("ouvert", serveur.localPort)))
        assertNull(moteur.demarrer())
        // A server that accepts and closes at once still counts as no platform accepting.
        serveur.accept().close()
        attendre { !moteur.etat.value.enDirect }
        assertEquals("Aucune plateforme n'a accepté la connexion.", moteur.etat.value.erreur)
    }

    @Test fun lesImagesParSecondeArriventDansLEtat() {
        moteur.modifier(moteur.reglages.copy(fps = 15))
        assertNull(apercu(CAMERA, RECORD_AUDIO))
        attendre { moteur.etat.value.fps > 0 }
        assertTrue("${moteur.etat.value.fps}", moteur.etat.value.fps in 1..15)
    }

    @Test fun refusDeLApercuEtDuDirect() {
        // A start before any preview is the first thing refused.
        assertEquals("Activez d'abord la caméra.", moteur.demarrer())
        // With only the microphone granted, the camera check fails.
        assertTrue(apercu(RECORD_AUDIO)!!.startsWith("Caméra indisponible"))
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        // Now the camera is granted but the microphone is denied.
        assertEquals("Micro indisponible.", apercu(CAMERA))
        // Granting the microphone again lets the preview start.
        assertNull(apercu(RECORD_AUDIO))
        assertTrue(moteur.demarrer()!!.startsWith("Ajoutez une plateforme"))
        val d = locale("a", 1935)
        moteur.coffre.enregistrerDestinations(listOf(d.copy(cle = "")))
        assertEquals("« a » : clé de diffusion absente ou invalide.", moteur.demarrer())
        // Five destinations, with ids "0" to "4", go past the limit of four.
        moteur.coffre.enregistrerDestinations(List(5) { d.copy(id = "$it") })
        assertEquals("Quatre plateformes maximum en même temps.", moteur.demarrer())
    }
}
