/*
 * Runs one live session: a single lazily built MultiStream bundles a Camera2 source and the
 * microphone, shows a camera preview and pushes RTMP to at most four slots, with an optional local
 * MP4 recording. demarrerApercu must run before demarrer, because demarrer refuses to start until
 * obtenir has built the stream. State is published through the etat flow, and connection callbacks
 * post their updates to the main looper, where the chrono and the overlay loop also run. The
 * overlay is a bitmap redrawn by Habillage and handed to one image filter that covers the whole
 * frame. arreter stops every slot, closes the recording and copies it into the media gallery.
 */
package com.tallevex.live

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.library.multiple.MultiStream
import com.pedro.library.multiple.MultiType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Le cœur de l'application : il tient le flux RTMP (librairie RootEncoder),
 * l'aperçu caméra, le chrono du direct et la boucle d'habillage.
 *
 *  - MultiStream : diffusion simultanée vers quatre plateformes au maximum ;
 *  - Camera2 + microphone du téléphone ;
 *  - habillage en CPU (Bitmap unique affiché dans le filtre).
 */
class Moteur private constructor(private val app: Context) {

    companion object {
        @Volatile private var instance: Moteur? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the engine exists, and the
         * second read inside the lock stops two threads from each building one. The application
         * context is kept, not the caller's.
         */
        fun obtenir(context: Context): Moteur = instance ?: synchronized(this) {
            instance ?: Moteur(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Reposts itself every 100 ms only while live or previewing, so it dies on the first tick
     * after both flags are false. It keeps ticking when defileOn is off, but then redraws nothing.
     */
    private val boucleHabillage: Runnable = Runnable {
        // Tant qu'on diffuse (ou qu'on prévisualise), on régénère le calque à
        // 10 images/s : c'est ce qui fait défiler la bannière.
        if (etat.value.enDirect || etat.value.apercu) {
            if (reglages.defileOn) majHabillage()
            main.postDelayed(boucleHabillage, 100)
        }
    }
    val coffre = Coffre(app)
    val etat = MutableStateFlow(EtatLive())
    /**
     * Read from Coffre once at construction; later changes go through modifier, which also saves
     * them.
     */
    var reglages: Reglages = coffre.reglages()
        private set

    private val main = Handler(Looper.getMainLooper())
    private var surface: SurfaceView? = null
    private var stream: MultiStream? = null
    private var camera: Camera2Source? = null
    private var micro: MicrophoneSource? = null
    private val habillage = Habillage()
    private val filtre = ImageFilterRender()
    private var debut = 0L
    private var copiePath: String? = null
    /**
     * Slot count: obtenir builds one ConnectChecker per slot, and demarrer rejects more active
     * destinations than this.
     */
    private val emplacements = 4

    /** Dimensions du calque d'habillage (selon vertical/horizontal). */
    private var tailleFlux = 720 to 1280
    /** Liste des destinations (par emplacement, dans l'ordre de l'encodeur). */
    private var actives: List<Destination> = emptyList()
    /** Clé de la dernière configuration appliquée à l'aperçu. */
    private var configApercu: Triple<Boolean, Int, Int>? = null

    /**
     * Recomputed on every read, so each access calls Licence.verifier again; majHabillage reads it
     * on every redraw and the chrono reads it once a second.
     */
    private val verifLicence: Licence.Etat get() = Licence.verifier(app, coffre.jetonLicence())
    fun licence(): Licence.Etat = verifLicence

    // ---------- Diagnostic ----------

    /** Retire toute clé de diffusion des messages affichés. */
    private fun masquer(texte: String): String {
        var t = texte
        // Keys shorter than three characters are not masked, e.g. a key "ab" stays visible in the
        // message.
        for (d in actives) if (d.cle.length >= 3) t = t.replace(d.cle, "***")
        return t
    }

    private fun majDest(i: Int, statut: String, message: String = "") {
        val liste = etat.value.destinations.toMutableList()
        // An index with no matching entry is ignored, e.g. a callback from slot 3 when only two
        // destinations are live.
        if (i in liste.indices) {
            liste[i] = liste[i].copy(statut = statut, message = masquer(message))
            etat.value = etat.value.copy(destinations = liste)
        }
    }

    /** Un rappel par emplacement : sans lui, impossible de savoir quelle
     *  plateforme accepte la clé et laquelle la rejette. */
    private fun checker(i: Int) = object : ConnectChecker {
        // Every callback posts to the main looper before touching etat, so its updates are
        // serialised with the chrono and the overlay loop.
        override fun onConnectionStarted(url: String) { main.post { majDest(i, "attente") } }
        override fun onConnectionSuccess() { main.post { majDest(i, "connecte") } }
        override fun onConnectionFailed(reason: String) {
            main.post {
                majDest(i, "echec", reason)
                verifierToutesEchouees()
            }
        }
        override fun onDisconnect() {
            main.post {
                // After arreter clears enDirect, the disconnects caused by stopping the streams no
                // longer mark slots as failed.
                if (etat.value.enDirect) majDest(i, "echec", "Connexion interrompue")
                verifierToutesEchouees()
            }
        }
        override fun onAuthError() {
            main.post {
                majDest(i, "echec", "Clé refusée par la plateforme")
                verifierToutesEchouees()
            }
        }
        // Success is only shown through onConnectionSuccess; authentication success changes
        // nothing.
        override fun onAuthSuccess() = Unit
    }

    /** Si toutes les destinations ont échoué et qu'aucune copie n'est
     *  enregistrée, on coupe et on dit pourquoi. Si certaines tiennent, on laisse filer. */
    private fun verifierToutesEchouees() {
        val e = etat.value
        // Outside a live, or in a recording-only test with no destinations, there is nothing to
        // judge.
        if (!e.enDirect || e.destinations.isEmpty()) return
        // With two destinations, one failed and one connected, the live continues. With both
        // failed it stops with an error, unless a copy is being recorded, in which case the
        // recording keeps running.
        if (e.destinations.all { it.statut == "echec" }) {
            if (!reglages.enregistrer) arreter("Aucune plateforme n'a accepté la connexion.", erreur = true)
        }
    }

    private fun obtenir(): MultiStream {
        // Built once; later calls reuse the same stream, camera and microphone.
        stream?.let { return it }
        val cam = Camera2Source(app)
        val mic = MicrophoneSource()
        // Checker i is bound to slot i, and demarrer starts destination i on slot i, so callback i
        // updates destinations[i].
        val s = MultiStream(app, Array<ConnectChecker>(emplacements) { checker(it) }, null, null, null, cam, mic)
        s.setFpsListener { fps -> main.post { etat.value = etat.value.copy(fps = fps) } }
        camera = cam
        micro = mic
        stream = s
        return s
    }

    // ---------- Aperçu ----------

    /** Prépare l'encodeur et lance la prévisualisation sur la surface donnée. */
    fun demarrerApercu(vue: SurfaceView): String? {
        // While live, restarting the preview would cut the encoder, so only the new surface is
        // remembered.
        if (etat.value.enDirect) {
            surface = vue
            return null
        }
        val s = obtenir()
        val cle = Triple(reglages.vertical, reglages.debitKbps, reglages.fps)
        // Returns early only when already previewing on the same surface with the same
        // orientation, bitrate and frame rate; any difference forces a full re-preparation.
        if (s.isOnPreview && surface == vue && configApercu == cle) return null
        surface = vue
        configApercu = cle

        try { if (s.isOnPreview) s.stopPreview() } catch (_: Exception) {}

        val vertical = reglages.vertical
        // For example, vertical gives tailleFlux 720×1280 for the overlay, and horizontal gives
        // 1280×720.
        val largeur = if (vertical) 720 else 1280
        val hauteur = if (vertical) 1280 else 720
        tailleFlux = largeur to hauteur
        // Vertical forces 90. Horizontal uses the camera orientation, but 90 or 270 becomes 0,
        // while 0 or 180 pass through.
        val rotation = when {
            vertical -> 90
            else -> {
                val r = CameraHelper.getCameraOrientation(app)
                if (r == 90 || r == 270) 0 else r
            }
        }
        return try {
            // The encoder is always prepared at 1280×720, and the rotation turns it for vertical.
            // The bitrate goes from kbit/s to bit/s, e.g. 2500 gives 2 500 000.
            val videoOk = s.prepareVideo(
                1280, 720,
                reglages.debitKbps * 1000, reglages.fps, 2, rotation
            )
            if (!videoOk) return "Cet appareil ne sait pas encoder la vidéo demandée."
            // Audio at 44.1 kHz and 128 kbit/s.
            val audioOk = s.prepareAudio(44100, true, 128 * 1000, true, true)
            if (!audioOk) return "Micro indisponible."
            s.startPreview(vue, true)
            // The filter is set after startPreview, on the running GL interface.
            poserFiltre(s)
            camera?.let { cam ->
                val arriere = cam.cameraFacing == CameraHelper.Facing.BACK
                // Aligns the camera facing with the saved preference after the preview has
                // started.
                if (arriere != reglages.camArriere) cam.switchCamera()
            }
            etat.value = etat.value.copy(apercu = true, erreur = "")
            majHabillage()
            // Repasses différées de l'habillage après le démarrage de l'aperçu.
            main.postDelayed({ majHabillage() }, 400)
            main.postDelayed({ majHabillage() }, 1500)
            null
        } catch (e: Exception) {
            "Caméra indisponible : ${e.message}"
        }
    }

    /**
     * Does nothing while live, because the stream depends on the preview.
     */
    fun arreterApercu() {
        if (etat.value.enDirect) return
        try {
            stream?.let { if (it.isOnPreview) it.stopPreview() }
        } catch (_: Exception) {}
        // Clearing the key makes the next demarrerApercu prepare again even with the same
        // settings.
        configApercu = null
        etat.value = etat.value.copy(apercu = false)
    }

    private fun poserFiltre(s: MultiStream) {
        // Clearing first keeps repeated calls from stacking copies of the same filter.
        s.glInterface.clearFilters()
        s.glInterface.addFilter(filtre)
        // Le calque couvre toute l'image, centré.
        filtre.setScale(100f, 100f)
        filtre.setPosition(TranslateTo.CENTER)
    }

    /**
     * Only camArriere changes here, so modifier sees no config change and only redraws the
     * overlay.
     */
    fun changerCamera() {
        camera?.switchCamera()
        modifier(reglages.copy(camArriere = !reglages.camArriere))
    }

    fun modifier(r: Reglages) {
        // Only orientation, bitrate and frame rate need the encoder to be prepared again; any
        // other field just triggers a redraw.
        val configChange = r.vertical != reglages.vertical || r.debitKbps != reglages.debitKbps || r.fps != reglages.fps
        reglages = r
        coffre.enregistrerReglages(r)
        // During a live, such a change is saved but only applied at the next demarrerApercu
        // outside a live.
        if (configChange && !etat.value.enDirect) {
            surface?.let { demarrerApercu(it) }
        } else {
            majHabillage()
        }
    }

    // ---------- Habillage ----------

    /** Régénère le calque et l'envoie à l'encodeur (et donc à l'aperçu). */
    fun majHabillage() {
        val (l, h) = tailleFlux
        // The time is milliseconds modulo 1 000 000, in seconds, so it wraps about every 16.7
        // minutes; e.g. 1 700 000 123 456 ms gives 123.456.
        val bmp = habillage.dessiner(
            l, h,
            System.currentTimeMillis() % 1_000_000 / 1000f,
            reglages, verifLicence.filigrane
        )
        filtre.setImage(bmp)
    }

    fun lancerBoucleHabillage() {
        // Removing pending posts first prevents two loops running at once, which would double the
        // redraw rate.
        main.removeCallbacks(boucleHabillage)
        main.post(boucleHabillage)
    }

    // ---------- Diffusion ----------

    /** Lance l'enregistrement local (optionnel) et la diffusion vers les
     *  destinations actives. L'encodeur doit déjà être prêt (demarrerApercu). */
    fun demarrer(): String? {
        // The stream exists only after demarrerApercu has built it.
        val s = stream ?: return "Activez d'abord la caméra."
        if (etat.value.enDirect) return null
        val destinations = coffre.destinations().filter { d -> d.actif }
        // All checks run before any state changes, so a returned message leaves etat as it was.
        if (destinations.size > emplacements) return "Quatre plateformes maximum en même temps."
        destinations.forEach { d ->
            if (!Destination.serveurValide(d.serveur)) return "« ${d.nom} » : l'adresse du serveur est invalide."
            if (!Destination.cleValide(d.cle)) return "« ${d.nom} » : clé de diffusion absente ou invalide."
        }
        // Zero destinations is only accepted as a recording-only test.
        if (destinations.isEmpty() && !reglages.enregistrer)
            return "Ajoutez une plateforme, ou cochez « Enregistrer une copie » pour un essai sans diffuser."
        actives = destinations
        debut = System.currentTimeMillis()
        // A fresh state resets seconds, errors and copy path; destinations keep the order of
        // actives, so list index equals slot.
        etat.value = EtatLive(
            enDirect = true, apercu = true,
            destinations = destinations.map { d -> EtatDest(d.nom, "attente") },
            message = if (destinations.isEmpty()) "Essai sans diffuser : rien n'est envoyé en ligne." else ""
        )
        LiveService.demarrer(app)
        try {
            if (reglages.enregistrer) {
                val dossier = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: app.filesDir
                // Locale.US keeps the digits ASCII; with minute precision, two recordings started
                // in the same minute get the same name.
                val horodatage = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date())
                val fichier = File(dossier, "live_$horodatage.mp4")
                copiePath = fichier.absolutePath
                s.startRecord(fichier.absolutePath, null) { }
            }
            // Chaque stream est rattaché à son emplacement : le rappel connaît
            // donc la plateforme concernée.
            destinations.forEachIndexed { index, d -> s.startStream(MultiType.RTMP, index, d.adresse()) }
        } catch (e: Exception) {
            // arreter undoes whatever already started, and the key is masked in the text; null is
            // returned because the error is already in etat.
            arreter("Impossible de démarrer le direct : ${masquer(e.message ?: "erreur")}", erreur = true)
            return null
        }
        // The first chrono tick comes one second in.
        main.postDelayed(chrono, 1000)
        lancerBoucleHabillage()
        return null
    }

    fun arreter(message: String = "", erreur: Boolean = false) {
        val s = stream
        if (s != null && etat.value.enDirect) {
            // Stops each slot by the same index used in startStream.
            actives.indices.forEach { i ->
                try { s.stopStream(MultiType.RTMP, i) } catch (_: Exception) {}
            }
            try { s.stopStream() } catch (_: Exception) {}
            var chemin = ""
            if (reglages.enregistrer) {
                try { s.stopRecord() } catch (_: Exception) {}
                chemin = publierCopie()
            }
            // Keeps the elapsed seconds visible after the end; apercu stays true because the
            // preview keeps running.
            val durée = etat.value.secondes
            etat.value = EtatLive(
                enDirect = false, apercu = true, secondes = durée,
                message = message.ifEmpty { "Direct terminé." },
                erreur = if (erreur) message else "",
                copie = chemin
            )
        }
        // These run even when not live, so calling arreter outside a live still cancels the chrono
        // and stops LiveService.
        main.removeCallbacks(chrono)
        LiveService.arreter(app)
        actives = emptyList()
    }

    private val chrono = object : Runnable {
        override fun run() {
            if (!etat.value.enDirect) return
            // Elapsed time comes from debut rather than from counting ticks, so late posts do not
            // drift; e.g. 125 400 ms gives 125.
            val secondes = ((System.currentTimeMillis() - debut) / 1000).toInt()
            etat.value = etat.value.copy(secondes = secondes)
            val max = verifLicence.duree
            // A duration of 0 means no limit; e.g. 600 stops the live at 600 s, and the message
            // says 10 minutes.
            if (max > 0 && secondes >= max) {
                arreter("Fin de l'évaluation : un direct est limité à ${max / 60} minutes sans licence.")
                return
            }
            main.postDelayed(this, 1000)
        }
    }

    /** Publie la copie dans la galerie (Films). */
    private fun publierCopie(): String {
        val path = copiePath ?: return ""
        val fichier = File(path)
        // A missing or empty file returns an empty path, meaning no copy is reported.
        if (!fichier.exists() || fichier.length() == 0L) return ""
        // From Android Q, the file is copied into a Movies subfolder through MediaStore and the
        // private file is deleted. On older versions or on failure, the private path is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val valeurs = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fichier.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/THOR Live")
                }
                // If the insert yields no URI, the private file is kept and its path returned.
                val uri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, valeurs) ?: return path
                app.contentResolver.openOutputStream(uri)?.use { out -> fichier.inputStream().use { it.copyTo(out) } }
                fichier.delete()
                return "Films/THOR Live/${fichier.name}"
            } catch (_: Exception) { /* on garde le fichier local */ }
        }
        return path
    }

    // ---------- Micro ----------
    fun coupureMicro(coupe: Boolean) {
        // Does nothing until obtenir has created the microphone.
        micro?.let { if (coupe) it.mute() else it.unMute() }
    }
}
