/*
 * Checks that everything a Coffre stores comes back from a new instance over the same preferences,
 * and that a malformed destination list reads as empty.
 */
package com.tallevex.live

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoffreTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test fun toutSurvitAUnNouveauCoffre() {
        // actif = false differs from its default, so this round trip really tests it.
        val d = Destination(nom = "Essai", plateforme = "autre", serveur = "rtmp://h/live", cle = "cle-1", actif = false)
        Coffre(app).run {
            enregistrerReglages(Reglages(titre = "Titre", fps = 25))
            enregistrerDestinations(listOf(d))
            enregistrerJeton("THOR-LIC-x.y")
        }
        val c = Coffre(app)
        assertEquals(Reglages(titre = "Titre", fps = 25), c.reglages())
        assertEquals(listOf(d), c.destinations())
        assertEquals("THOR-LIC-x.y", c.jetonLicence())
    }

    @Test fun unTexteQuiNEstPasUnTableauNeDonneAucuneDestination() {
        // commit writes at once, so the Coffre created next reads the bad text.
        app.getSharedPreferences("coffre", Context.MODE_PRIVATE).edit().putString("destinations", "<html>").commit()
        assertEquals(emptyList<Destination>(), Coffre(app).destinations())
    }
}
