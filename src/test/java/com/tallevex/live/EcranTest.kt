/*
 * Drives the main screen under Robolectric through its texts, then checks the results in the
 * Coffre and in the engine's state. MoteurNeuf runs first, so each test gets a fresh engine
 * singleton before the activity creates one. The helpers click by text and then wait for idle.
 * essai starts a live with no platform that records a copy. Network tests use a loopback
 * ServerSocket on a free port as the RTMP server, and time-based checks advance the main looper's
 * clock instead of waiting.
 */
package com.tallevex.live

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EcranTest {
    @get:Rule(order = 0) val neuf = MoteurNeuf()
    @get:Rule(order = 1) val regle = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read fetches the current singleton rather than one captured before the
     * activity exists.
     */
    private val moteur get() = Moteur.obtenir(regle.activity)
    private val coffre get() = moteur.coffre

    private fun clic(texte: String) {
        // The wait lets recomposition finish before the next step reads the screen.
        regle.onNodeWithText(texte).performSemanticsAction(SemanticsActions.OnClick)
        regle.waitForIdle()
    }

    private fun voit(texte: String, partie: Boolean = false) {
        regle.onNodeWithText(texte, substring = partie).assertExists()
    }

    private fun apercu() {
        // The permissions are granted first, so the launcher reports both as granted and the
        // preview appears.
        shadowOf(regle.activity.application).grantPermissions(CAMERA, RECORD_AUDIO)
        clic("Autoriser la caméra et le micro")
    }

    /** A live with no platform: a trial that records a copy. */
    private fun essai() {
        apercu()
        clic("Enregistrer une copie")
        clic("Passer en direct")
        voit("Essai sans diffuser : rien n'est envoyé en ligne.")
    }

    @Test fun demarrage() {
        voit("THOR Live")
        voit("Autoriser la caméra et le micro")
    }

    @Test fun apercuPuisArretEnQuittantLEcran() {
        apercu()
        assertTrue(moteur.etat.value.apercu)
        // The engine is kept before the activity is destroyed, so the assertion reads the same
        // instance.
        val m = moteur
        regle.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(m.etat.value.apercu)
    }

    @Test fun retournerLaCamera() {
        apercu()
        clic("Retourner")
        assertFalse(coffre.reglages().camArriere)
    }

    @Test fun formatEtQualite() {
        clic("Horizontal 16:9")
        val curseurs = regle.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The first slider sets the bitrate and the second the frame rate; the wait lets
        // onValueChangeFinished pass both values to the engine.
        curseurs[0].performSemanticsAction(SemanticsActions.SetProgress) { it(4000f) }
        curseurs[1].performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        regle.waitForIdle()
        val r = coffre.reglages()
        assertEquals(listOf(false, 4000, 20), listOf(r.vertical, r.debitKbps, r.fps))
    }

    @Test fun habillage() {
        // This click turns the title band off, while the next ones turn the other two overlays on.
        clic("Bandeau titre")
        clic("Encart produit")
        regle.onNodeWithText("Produit").performTextInput("Chargeur")
        regle.onNodeWithText("Prix (FCFA)").performTextInput("5000")
        clic("Bande défilante")
        regle.onNodeWithText("Texte défilant").performTextReplacement("Promo")
        val r = coffre.reglages()
        assertEquals(listOf(false, true, "Chargeur", "5000", true, "Promo"),
            listOf(r.bandeauOn, r.produitOn, r.produitNom, r.produitPrix, r.defileOn, r.defileTxt))
    }

    @Test fun directVersUnServeurLocalPuisArret() {
        // Port 0 picks a free port, and the 10 s timeout stops accept from blocking forever.
        val serveur = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        coffre.enregistrerDestinations(listOf(Destination(nom = "Local", plateforme = "autre",
            serveur = "rtmp://127.0.0.1:${serveur.localPort}/live", cle = "cle-locale")))
        apercu()
        clic("Passer en direct")
        // Blocks until the engine opens its connection.
        val client = serveur.accept()
        attendre { moteur.etat.value.destinations.single().statut == "connecte" }
        // Advances the looper clock by two seconds, so the elapsed time reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        voit("Local : connecté")
        voit("● En direct 00:02", partie = true)
        clic("Arrêter le direct")
        voit("Direct terminé.")
        voit("Durée : 00:02")
        client.close()
    }

    @Test fun coupureDuMicro() {
        essai()
        clic("Couper le micro")
        // The private micro field is read by reflection to check that the mute reached the audio
        // source.
        val micro = Moteur::class.java.getDeclaredField("micro").apply { isAccessible = true }.get(moteur)
        assertTrue((micro as MicrophoneSource).isMuted)
    }

    @Test fun arretDepuisLaNotification() {
        essai()
        // The live started a service; the test builds that service from its intent so it can read
        // the foreground notification.
        val service = Robolectric.buildService(LiveService::class.java, shadowOf(regle.activity.application).nextStartedService)
            .create().startCommand(0, 1).get()
        val action = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Arrêter le direct" }
        // Replays the action's saved intent into a new service instance, as a tap on the
        // notification button would.
        Robolectric.buildService(LiveService::class.java, shadowOf(action.actionIntent).savedIntent).create().startCommand(0, 2)
        regle.waitForIdle()
        voit("Direct arrêté depuis la notification.")
    }

    @Test fun copieLocale() {
        essai()
        val dossier = regle.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        // Waits for a non-empty file in the app's movies folder, so the recording has really
        // begun.
        attendre { dossier.listFiles()!!.any { it.length() > 0 } }
        clic("Arrêter le direct")
        // Without the gallery (none under Robolectric) the copy stays where it was recorded.
        assertTrue(moteur.etat.value.copie.endsWith(".mp4"))
        voit("Copie : ${moteur.etat.value.copie}")
    }

    @Test fun finDeLEvaluation() {
        essai()
        // Advances the clock to one second past the evaluation limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Licence.DUREE_EVALUATION_S + 1L))
        regle.waitForIdle()
        voit("Fin de l'évaluation : un direct est limité à 10 minutes sans licence.")
        assertFalse(moteur.etat.value.enDirect)
    }

    @Test fun plateformes() {
        clic("+ Ajouter une plateforme")
        regle.onNodeWithText("Clé de diffusion").performTextInput("cle-youtube")
        clic("Enregistrer")
        clic("+ Ajouter une plateforme")
        clic("Autre (RTMP)")
        regle.onNodeWithText("Adresse du serveur").performTextInput("rtmp://127.0.0.1/live")
        regle.onNodeWithText("Clé de diffusion").performTextInput("cle-autre")
        clic("Enregistrer")
        // Index 1 is the second platform, the one just added with the Autre preset.
        regle.onAllNodesWithText("Modifier")[1].performSemanticsAction(SemanticsActions.OnClick)
        regle.onNodeWithText("Nom affiché").performTextReplacement("Mon serveur")
        clic("Enregistrer")
        // This turns the renamed platform off, hence actif is false below.
        clic("Mon serveur · Autre (RTMP)")
        // Index 0 deletes the first platform, the one made from the YouTube preset.
        regle.onAllNodesWithText("Supprimer")[0].performSemanticsAction(SemanticsActions.OnClick)
        regle.waitForIdle()
        val d = coffre.destinations().single()
        assertEquals(listOf("Mon serveur", "autre", "rtmp://127.0.0.1/live", "cle-autre", false),
            listOf(d.nom, d.plateforme, d.serveur, d.cle, d.actif))
    }

    @Test fun lEditeurRefuseUneCleVideEtUnMauvaisServeur() {
        clic("+ Ajouter une plateforme")
        // The YouTube preset's server passes validation, so the empty key is the first refusal.
        clic("Enregistrer")
        voit("Clé de diffusion absente ou invalide.")
        clic("Autre (RTMP)")
        regle.onNodeWithText("Clé de diffusion").performTextInput("cle")
        clic("Enregistrer")
        // Now that a key is typed, the Autre preset's server becomes the failing check.
        voit("Adresse du serveur invalide", partie = true)
        clic("Annuler")
        assertTrue(coffre.destinations().isEmpty())
    }

    @Test fun licence() {
        regle.onNodeWithText("Jeton THOR-LIC-…").performTextInput("THOR-LIC-abc.def")
        clic("Activer")
        voit(Licence.verifier(regle.activity, "THOR-LIC-abc.def").erreur)
        assertEquals("", coffre.jetonLicence())
        // The token is stored directly so that Retirer has something to remove.
        coffre.enregistrerJeton("THOR-LIC-x.y")
        clic("Retirer")
        assertEquals("", coffre.jetonLicence())
        clic("Copier le code machine")
        val presse = regle.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(Licence.empreinte(regle.activity), presse.primaryClip!!.getItemAt(0).text)
        voit("Code machine copié dans le presse-papiers.")
    }
}
