/*
 * Keeps the app's settings, platform list and licence token in one private SharedPreferences file,
 * each under its own key as JSON or plain text. Each destination's stream key is stored separately
 * under "cle." plus its id. destinations() joins each key back to its destination by id, and a
 * missing key reads as an empty string.
 */
package com.tallevex.live

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le coffre de l'application : réglages, destinations et jeton de licence, dans ses préférences
 * privées. Les clés de diffusion, que Destination.versJson laisse de côté, sont rangées à part,
 * sous l'id de leur destination.
 */
class Coffre(app: Context) {

    private val prefs = app.getSharedPreferences("coffre", Context.MODE_PRIVATE)

    /**
     * When no settings are stored yet, a default Reglages() is returned.
     */
    fun reglages(): Reglages =
        prefs.getString("reglages", null)?.let { Reglages.depuisJson(JSONObject(it)) } ?: Reglages()

    fun enregistrerReglages(r: Reglages) {
        prefs.edit().putString("reglages", r.versJson().toString()).apply()
    }

    fun destinations(): List<Destination> =
        listeDepuisJson(prefs.getString("destinations", null) ?: "[]").map { j ->
            val id = j.getString("id")
            Destination(
                id = id, nom = j.getString("nom"), plateforme = j.getString("plateforme"),
                serveur = j.getString("serveur"), cle = prefs.getString("cle.$id", null) ?: "",
                actif = j.optBoolean("actif", true)
            )
        }

    /** Remplace la liste ; les clés des destinations retirées s'en vont avec elles. */
    fun enregistrerDestinations(liste: List<Destination>) {
        val e = prefs.edit().putString("destinations", JSONArray(liste.map { it.versJson() }).toString())
        // Every stored key is cleared in this same edit, and the puts that follow replace those
        // removals for the ids still listed, so only removed destinations lose their key.
        prefs.all.keys.filter { it.startsWith("cle.") }.forEach { e.remove(it) }
        liste.forEach { e.putString("cle.${it.id}", it.cle) }
        e.apply()
    }

    fun jetonLicence(): String = prefs.getString("jeton", null) ?: ""

    /** Garde le jeton ("" le retire). */
    fun enregistrerJeton(jeton: String) {
        prefs.edit().putString("jeton", jeton).apply()
    }
}
