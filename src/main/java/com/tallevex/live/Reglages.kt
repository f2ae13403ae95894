/*
 * Holds a broadcast's settings as an immutable value and converts them to and from JSON so they
 * can be exported and restored. versJson writes every field under a fixed key, with debitKbps
 * stored under "debit". depuisJson reads those same keys back and uses the constructor default for
 * any missing key, so the two key sets must change together.
 */
package com.tallevex.live

import org.json.JSONObject

/**
 * Réglages d'une émission (format → qualité → habillage), sérialisables en JSON
 * pour être exportés puis restaurés à l'identique.
 */
data class Reglages(
    // Format & qualité
    val vertical: Boolean = true,
    val debitKbps: Int = 2500,
    val fps: Int = 30,
    val camArriere: Boolean = true,
    // Habillage
    val bandeauOn: Boolean = true,
    val titre: String = "ATELIER EXEMPLE",
    val sousTitre: String = "Réparation & solutions électroniques · Abidjan",
    val produitOn: Boolean = false,
    val produitNom: String = "",
    val produitPrix: String = "",
    val defileOn: Boolean = false,
    val defileTxt: String = "WhatsApp 00 00 00 00 00 · atelier-exemple.example",
    val enregistrer: Boolean = false
) {
    /**
     * These key names are what depuisJson looks up, so renaming one here but not there makes that
     * field quietly fall back to its default on import.
     */
    fun versJson(): JSONObject = JSONObject()
        .put("vertical", vertical).put("debit", debitKbps).put("fps", fps)
        .put("camArriere", camArriere)
        .put("bandeauOn", bandeauOn).put("titre", titre).put("sousTitre", sousTitre)
        .put("produitOn", produitOn).put("produitNom", produitNom).put("produitPrix", produitPrix)
        .put("defileOn", defileOn).put("defileTxt", defileTxt)
        .put("enregistrer", enregistrer)

    companion object {
        // Bitrate and frame rate are clamped to a range, so a stored debit of 10000 becomes 6000
        // and an fps of 60 becomes 30. Text and boolean fields are taken as read.
        fun depuisJson(j: JSONObject): Reglages {
            val d = Reglages()
            return Reglages(
                vertical = j.optBoolean("vertical", d.vertical),
                debitKbps = j.optInt("debit", d.debitKbps).coerceIn(800, 6000),
                fps = j.optInt("fps", d.fps).coerceIn(15, 30),
                camArriere = j.optBoolean("camArriere", d.camArriere),
                bandeauOn = j.optBoolean("bandeauOn", d.bandeauOn),
                titre = j.optString("titre", d.titre),
                sousTitre = j.optString("sousTitre", d.sousTitre),
                produitOn = j.optBoolean("produitOn", d.produitOn),
                produitNom = j.optString("produitNom", d.produitNom),
                produitPrix = j.optString("produitPrix", d.produitPrix),
                defileOn = j.optBoolean("defileOn", d.defileOn),
                defileTxt = j.optString("defileTxt", d.defileTxt),
                enregistrer = j.optBoolean("enregistrer", d.enregistrer)
            )
        }
    }
}
