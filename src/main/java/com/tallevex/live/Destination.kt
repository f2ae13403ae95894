package com.tallevex.live

import java.util.UUID
import org.json.JSONObject

/** Une plateforme de diffusion (un « ingest » RTMP + sa clé). Sérialisable en JSON. */
data class Destination(
    val id: String = UUID.randomUUID().toString().take(8),
    val nom: String,
    val plateforme: String,   // "youtube" | "facebook" | "tiktok" | "autre"
    val serveur: String,      // ex. rtmp://a.rtmp.youtube.com/live2
    val cle: String,          // clé de stream
    val actif: Boolean = true,
) {
    /** URL RTMP complète (serveur + clé). */
    fun adresse(): String = serveur.trimEnd('/') + "/" + cle

    /**
     * The stream key is not written here; the JSON holds only id, nom, plateforme, serveur and
     * actif.
     */
    fun versJson() = JSONObject().put("id", id).put("nom", nom)
        .put("plateforme", plateforme).put("serveur", serveur).put("actif", actif)

    companion object {
        /** Schémas RTMP autorisés. */
        private val RE_SERVEUR = Regex("^rtmps?://[A-Za-z0-9._\\-:/%~]+$")
        /** Caractères autorisés pour une clé de stream. */
        private val RE_CLE = Regex("^[A-Za-z0-9._~:/?=&%+@\\-]{3,600}$")

        // Surrounding whitespace is ignored by these checks, but adresse() uses serveur and cle
        // exactly as stored.
        fun serveurValide(s: String): Boolean = s.trim().matches(RE_SERVEUR)
        // A key must be 3 to 600 characters from the allowed set.
        fun cleValide(c: String): Boolean = c.trim().matches(RE_CLE)

        /** Préréglages pré-remplis par plateforme : nom affiché, adresse d'ingest, aide. */
        val PRESETS: Map<String, Triple<String, String, String>> = mapOf(
            "youtube" to Triple("YouTube", "rtmp://a.rtmp.youtube.com/live2",
                "YouTube Studio → Créer → Passer en direct → Diffuseur → Clé de stream."),
            "facebook" to Triple("Facebook", "rtmps://live-api-s.facebook.com:443/rtmp/",
                "Facebook → Vidéo en direct → Logiciel de streaming → Clé de stream."),
            "tiktok" to Triple("TikTok", "",
                "TikTok LIVE Studio ou « Passer en direct » sur ordinateur → URL du serveur + clé. Réservé aux comptes éligibles."),
            "autre" to Triple("Autre (RTMP)", "", ""),
        )
    }
}
