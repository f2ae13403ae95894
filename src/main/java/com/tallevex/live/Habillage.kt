/*
 * Draws the live overlay on a transparent bitmap the size of the camera frame, in this order: a
 * scrolling ticker at the bottom, a title banner above it, a product and price box at the top, and
 * an optional evaluation badge. The ticker is drawn first because it moves `basCurseur` up, and
 * the banner is placed from that value. All sizes are multiplied by one factor taken from the
 * shorter side. One shared `pinceau` is reused, so each block sets its own style, colour, typeface
 * and size before it draws.
 */
package com.tallevex.live

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.min

/**
 * Habillage. Dessine, en deux tampons qui s'alternent, les éléments live
 * par-dessus l'image de la caméra : bandeau, prix, défilement, filigrane
 * « évaluation ».
 *
 * Tout se met à l'échelle depuis le plus petit côté (référence 720) :
 * l'incrustation garde donc la même proportion en 720p comme en 1080p/4K.
 */
class Habillage {

    private val bleu = Color.parseColor("#0B3D91")
    private val ambre = Color.parseColor("#F0A808")
    private val gras = Typeface.create("sans-serif", Typeface.BOLD)
    private val moyen = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val pinceau = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tampons = arrayOfNulls<Bitmap>(2)
    /**
     * Index of the buffer used by the latest call. It flips between 0 and 1 on each call.
     */
    private var courant = 0

    /** Réduit la taille du texte jusqu'à ce qu'il tienne dans la largeur voulue. */
    private fun texteAjuste(txt: String, largeurMax: Float, taille: Float, police: Typeface) {
        pinceau.typeface = police
        var t = taille
        pinceau.textSize = t
        // Lowers the size 1 px at a time until the text fits or the size drops to 12 or below. The
        // result is left on `pinceau` for the caller to use. For example, at 38 px with a 500 px
        // text and 460 px allowed, it stops at the first size where the width is 460 px or less.
        while (pinceau.measureText(txt) > largeurMax && t > 12f) {
            t -= 1f
            pinceau.textSize = t
        }
    }

    fun dessiner(w: Int, h: Int, secondes: Float, r: Reglages, filigrane: Boolean): Bitmap {
        // Switching buffers leaves the bitmap returned by the previous call untouched. A bitmap is
        // only erased again on the call after the next.
        courant = 1 - courant
        var b = tampons[courant]
        // A new bitmap is allocated only on the first use of a slot or when the frame size
        // changes.
        if (b == null || b.width != w || b.height != h) {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            tampons[courant] = b
        }
        b!!.eraseColor(Color.TRANSPARENT)
        val c = Canvas(b)
        // For example, 1920×1080 gives d = 1080/720 = 1.5, so the 46 px ticker band becomes 69 px.
        val d = min(w, h) / 720f // facteur d'échelle unique
        val paysage = h <= w
        val margeProduit = if (paysage) d * 120f else d * 30f // marge haute de l'encart produit

        // --- Bande défilante (tout en bas) ---
        var basCurseur = h - if (paysage) h * 0.2f else 0f
        // `basCurseur` starts at the bottom edge in portrait and 20% higher in landscape. The
        // ticker then raises it by its own height.
        if (r.defileOn && r.defileTxt.isNotBlank()) {
            val hb = 46f * d
            basCurseur -= hb
            pinceau.style = Paint.Style.FILL
            pinceau.color = ambre
            c.drawRect(0f, basCurseur, w.toFloat(), basCurseur + hb, pinceau)
            c.save()
            c.clipRect(0f, basCurseur, w.toFloat(), basCurseur + hb)
            pinceau.color = bleu
            pinceau.typeface = gras
            pinceau.textSize = d * 26f
            val phrase = r.defileTxt.trim() + "      •      "
            val larg = pinceau.measureText(phrase)
            val vitesse = 90f // px/s
            // Taking the offset modulo one phrase width makes the scroll loop without a jump. For
            // example, at d = 1 and 2 s the offset is 180 px; with a 400 px phrase, copies are
            // drawn at −180, 220, 620… until x reaches w.
            var x = -((secondes * vitesse * d) % larg)
            while (x < w) {
                c.drawText(phrase, x, basCurseur + hb / 2 + d * 9f, pinceau)
                x += larg
            }
            c.restore()
        }

        // --- Bandeau titre ---
        if (r.bandeauOn && (r.titre.isNotBlank() || r.sousTitre.isNotBlank())) {
            // In landscape both branches give w − 60d. In portrait the width is capped at 760d: at
            // 720×1280 it is min(660, 760) = 660.
            val lb = min((w - 60f * d), if (paysage) w - 60f * d else 760f * d)
            val hb = 100f * d
            val marge = 30f * d
            val y = basCurseur - hb - 18f * d
            pinceau.style = Paint.Style.FILL
            pinceau.color = Color.argb(235, 0x0B, 0x3D, 0x91)
            c.drawRoundRect(RectF(marge, y, marge + lb, y + hb), 10f * d, 10f * d, pinceau)
            // Filet ambre à gauche
            pinceau.color = ambre
            c.drawRoundRect(RectF(marge, y, marge + 9f * d, y + hb), 4f * d, 4f * d, pinceau)
            // Titre en blanc
            pinceau.color = Color.WHITE
            texteAjuste(r.titre, lb - 50f * d, 38f * d, gras)
            // The baseline uses the size that `texteAjuste` left on `pinceau`, so a shrunk title
            // also sits higher.
            c.drawText(r.titre, marge + 28f * d, y + 14f * d + pinceau.textSize * 0.9f, pinceau)
            // Sous-titre en doré clair
            pinceau.color = Color.parseColor("#FFD98A")
            texteAjuste(r.sousTitre, lb - 50f * d, 23f * d, moyen)
            c.drawText(r.sousTitre, marge + 28f * d, y + hb - 20f * d, pinceau)
        }

        // --- Encart produit (prix) en haut ---
        if (r.produitOn && (r.produitNom.isNotBlank() || r.produitPrix.isNotBlank())) {
            val nom = r.produitNom
            // The currency suffix is added only when a price is given. With a name alone the box
            // is 56d high instead of 104d.
            val prix = if (r.produitPrix.isNotBlank()) "${r.produitPrix.trim()} FCFA" else ""
            pinceau.typeface = moyen
            pinceau.textSize = 26f * d
            val lnom = pinceau.measureText(nom)
            pinceau.typeface = gras
            pinceau.textSize = 46f * d
            val lprix = if (prix.isNotEmpty()) pinceau.measureText(prix) else 0f
            // The box is as wide as the longer of the name and the price at full size, plus
            // padding, but never wider than the frame minus its margins.
            val lp = min(w - 60f * d, max(lnom, lprix) + 48f * d)
            val hp = (if (prix.isNotEmpty()) 104f else 56f) * d
            val xp = 30f * d
            val yp = margeProduit
            pinceau.style = Paint.Style.FILL
            pinceau.color = ambre
            c.drawRoundRect(RectF(xp, yp, xp + lp, yp + hp), 12f * d, 12f * d, pinceau)
            pinceau.color = bleu
            texteAjuste(nom, lp - 40f * d, 26f * d, moyen)
            c.drawText(nom, xp + 24f * d, yp + 38f * d, pinceau)
            if (prix.isNotEmpty()) {
                texteAjuste(prix, lp - 40f * d, 46f * d, gras)
                c.drawText(prix, xp + 24f * d, yp + 88f * d, pinceau)
            }
        }

        // --- Filigrane « évaluation » ---
        if (filigrane) {
            val txtF = "THOR Live · évaluation"
            pinceau.typeface = gras
            pinceau.textSize = 22f * d
            val lf = pinceau.measureText(txtF) + 36f * d
            // The badge is centred horizontally. It sits lower in landscape, so it clears the top
            // edge.
            val xf = (w - lf) / 2f
            val yf = if (paysage) 64f * d else 14f * d
            pinceau.style = Paint.Style.FILL
            pinceau.color = Color.argb(210, 0x0B, 0x3D, 0x91)
            c.drawRoundRect(RectF(xf, yf, xf + lf, yf + 38f * d), 19f * d, 19f * d, pinceau)
            pinceau.color = ambre
            c.drawText(txtF, xf + 18f * d, yf + 26f * d, pinceau)
        }

        // The returned bitmap stays owned by this object and will be overwritten two calls later.
        return b
    }
}
