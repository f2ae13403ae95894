package com.tallevex.live

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * Verification des licences THOR.
 *
 * Une licence est un jeton signe par THOR TECHNOLOGIE (RSA, cle privee).
 * L'application embarque la cle PUBLIQUE : elle peut verifier un jeton, mais
 * jamais en fabriquer un nouveau. C'est ce qui rend les licences infalsifiables.
 *
 * Format du jeton :  THOR-LIC-<corps>.<signature>
 *   <corps> = base64 du JSON de la licence
 *   <signature> = base64 d'une signature SHA256withRSA sur le corps
 */
object Licence {

    // Cle publique (X.509, base64) qui verifie les jetons de licence.
    private const val CLE_PUBLIQUE =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmVfynMUdHxcPbCe3p3Kzzd539YHgpEiFBV7uTsaUObX9SsoXkSl25HPgTiNFxdtk/5QzItDdvGqJyagK5XiB6YGUBK5pIkDFGcWWbbu70kRP9SUQmfPu8v5OD+nTD0gUMjUqdroRNC61TDPy14beFjHIaCRfhFiBkpjG5C+vfUxKVsl7qHg/XTwzmNN+rb61Ve6NGzHI//XhCHBamZzUx838xA8b3tmwNGzTUWzq6C5VBtSch2+rElauF4YbxwxStefFr/ctP7WR16IMEqFJeQe6Ma/GF7VLshMxvxwDlesGVw2tB4iYMxoib+Pk+zWYxsinXVAJRIvw6uwjPZRDCQIDAQAB"

    /**
     * Derived state of a licence. Any invalid token means evaluation mode: recording capped at
     * DUREE_EVALUATION_S and watermark shown.
     */
    data class Etat(
        val valide: Boolean,
        val libelle: String,      // "Évaluation" ou "Live — X jour(s) restant(s)" …
        val titulaire: String,
        val erreur: String
    ) {
        /** Durée d'enregistrement autorisée, en secondes (0 = illimitée). */
        val duree: Int get() = if (valide) 0 else DUREE_EVALUATION_S
        /** Vrai quand l'application doit afficher le filigrane. */
        val filigrane: Boolean get() = !valide
    }

    /** Empreinte stable de cet appareil. */
    fun empreinte(context: Context): String {
        // A null ANDROID_ID becomes an empty part, so the hash then rests on the model and the
        // fixed suffix only.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val brut = "$androidId|${Build.MODEL}|thor-live"
        val digest = MessageDigest.getInstance("SHA-256").digest(brut.toByteArray())
        // SHA-256 gives 64 hex characters; take(32) keeps the first 16 bytes. The token's
        // fingerprint is lowercased before it is compared with this value.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** Vérifie un jeton collé par l'utilisateur. Renvoie l'état correspondant. */
    fun verifier(context: Context, jetonBrut: String): Etat {
        // Pasted tokens may be wrapped across lines or padded with spaces. Only newlines and
        // spaces are removed inside the token.
        val jeton = jetonBrut.trim().replace("\n", "").replace(" ", "")
        // An empty token is plain evaluation and carries no error message.
        if (jeton.isEmpty()) return Etat(false, "Évaluation", "", "")
        if (!jeton.startsWith("THOR-LIC-") || !jeton.contains('.')) {
            return Etat(false, "Évaluation", "", "Ce n'est pas un jeton THOR : il doit commencer par « THOR-LIC- ».")
        }
        return try {
            val corps = jeton.removePrefix("THOR-LIC-")
            // The split is at the last dot, so any dot belongs to the body and the signature is
            // only what follows it.
            val octetsCorps = Base64.decode(corps.substringBeforeLast('.'), Base64.DEFAULT)
            val signature = Base64.decode(corps.substringAfterLast('.'), Base64.DEFAULT)

            val cle = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(Base64.decode(CLE_PUBLIQUE, Base64.DEFAULT))
            )
            val verif = Signature.getInstance("SHA256withRSA")
            verif.initVerify(cle)
            verif.update(octetsCorps)
            // The signature covers the decoded body bytes. No JSON field is read before it passes.
            if (!verif.verify(signature)) {
                return Etat(false, "Évaluation", "", "Ce jeton n'a pas été émis par THOR TECHNOLOGIE, ou il a été modifié.")
            }

            val lic = JSONObject(String(octetsCorps))
            val produit = lic.optString("produit").lowercase()
            if (produit != "live") {
                return Etat(false, "Évaluation", "", "Cette licence est prévue pour « $produit », pas pour THOR Live.")
            }

            // Validité temporelle (absente => perpétuelle).
            val expire = lic.optString("expires_at").ifEmpty { null }
            val fin = expire?.let {
                // take(19) keeps "yyyy-MM-ddTHH:mm:ss" and drops fractions or offset suffixes; the
                // result is read as UTC.
                LocalDateTime.parse(it.take(19)).toInstant(ZoneOffset.UTC)
            }
            if (fin != null && fin.isBefore(Instant.now())) {
                return Etat(false, "Évaluation", "", "Licence expirée.")
            }

            // Liaison à l'appareil. Un jeton SANS empreinte n'est lié à aucun
            // appareil : c'est une licence detachee que l'utilisateur peut
            // installer ou il veut. On ne controle donc la liaison QUE si le
            // jeton en contient une.
            val empreinteJeton = lic.optString("fingerprint").lowercase()
            if (empreinteJeton.isNotEmpty() && empreinteJeton != empreinte(context)) {
                return Etat(false, "Évaluation", "", "Licence liée à un autre appareil.")
            }

            // toDays() truncates: 36 hours left shows as 1 day, and less than 24 hours shows as 0.
            Etat(
                valide = true,
                libelle = if (fin != null)
                    "Live — ${Duration.between(Instant.now(), fin).toDays()} jour(s) restant(s)"
                else "Live — perpétuelle",
                titulaire = lic.optString("licensee_name"),
                erreur = ""
            )
        } catch (e: Exception) {
            // Base64, key, JSON and date parsing failures all end here with the same message.
            Etat(false, "Évaluation", "", "Ce jeton est incomplet ou abîmé. Recopiez-le en entier, d'un seul bloc.")
        }
    }

    /** Durée d'un enregistrement non licencié. */
    const val DUREE_EVALUATION_S = 600
}
