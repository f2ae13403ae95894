/*
 * Draws the app's single Compose screen from the engine's state flow and a local copy of the
 * settings. Every settings control builds a copied Reglages and sends it through one lambda, which
 * updates the local copy and then hands the same object to Moteur.modifier. Platform edits go
 * straight to the Coffre. Licence changes go to the Coffre and then ask the engine to refresh the
 * overlay. The preview section starts the camera preview when its SurfaceView is created and stops
 * it when the section leaves the composition.
 */
package com.tallevex.live

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt

/** Palette THOR : le bleu et l'ambre de l'habillage, sur un fond sombre. */
val Bleu = Color(0xFF0B3D91)
val Ambre = Color(0xFFF0A808)
val Fond = Color(0xFF0A1020)
val Carte = Color(0xFF18233D)
val Rouge = Color(0xFFFF8B8F)

/** Texte des boutons sans fond : l'ambre se lit sur le fond sombre, le bleu non. */
private val Lien @Composable get() = ButtonDefaults.textButtonColors(contentColor = Ambre)

/**
 * Apercu requires every permission in this array, so granting only one of them keeps the preview
 * hidden.
 */
private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
/**
 * Maps the engine's per-platform status codes to display text; a code missing from this map is
 * shown as it is.
 */
private val STATUTS = mapOf("attente" to "connexion…", "connecte" to "connecté", "echec" to "échec")

/**
 * Formats seconds as minutes:seconds: 125 gives "02:05". Minutes are not capped, so 3700 gives
 * "61:40".
 */
private fun duree(s: Int) = "%02d:%02d".format(s / 60, s % 60)

/** L'écran unique : aperçu, format, habillage, plateformes, direct et licence. */
@Composable
fun Ecran(moteur: Moteur, activity: ComponentActivity) {
    val etat by moteur.etat.collectAsState()
    // This is seeded once from the engine; a change made by the engine itself reaches it only
    // through the cameraChangee callback below.
    var reglages by remember { mutableStateOf(moteur.reglages) }
    // Holds the last refusal from starting the preview or the live; an empty string shows nothing.
    var alerte by remember { mutableStateOf("") }
    // Every settings change takes this path: the local copy updates first so the controls redraw,
    // then the engine receives the same object.
    val modifier = { r: Reglages -> reglages = r; moteur.modifier(r) }
    Column(
        Modifier.fillMaxSize().background(Fond).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("THOR Live", style = MaterialTheme.typography.headlineSmall, color = Ambre)
        if (alerte.isNotEmpty()) Text(alerte, color = Rouge)

        // After a camera flip the engine's settings are read back. Without this, the next change
        // would send the stale local copy and undo the camera choice.
        Apercu(moteur, activity, etat.apercu, { alerte = it }) { reglages = moteur.reglages }

        Section("Format et qualité") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(reglages.vertical, { modifier(reglages.copy(vertical = true)) }, Textes.vertical)
                FilterChip(!reglages.vertical, { modifier(reglages.copy(vertical = false)) }, Textes.horizontal)
            }
            // The range is 800..6000 in steps of 100. Curseur reports a value only when the drag
            // ends, so the engine gets one change per gesture.
            Curseur("Débit", " kbps", reglages.debitKbps, 800..6000, 100) { modifier(reglages.copy(debitKbps = it)) }
            Curseur("Images/s", "", reglages.fps, 15..30, 1) { modifier(reglages.copy(fps = it)) }
        }

        Section("Habillage") {
            Interrupteur("Bandeau titre", reglages.bandeauOn) { modifier(reglages.copy(bandeauOn = it)) }
            // These fields are shown only while their overlay is on; their values stay in the
            // settings when it is switched off.
            if (reglages.bandeauOn) {
                Champ("Titre", reglages.titre) { modifier(reglages.copy(titre = it)) }
                Champ("Sous-titre", reglages.sousTitre) { modifier(reglages.copy(sousTitre = it)) }
            }
            Interrupteur("Encart produit", reglages.produitOn) { modifier(reglages.copy(produitOn = it)) }
            if (reglages.produitOn) {
                Champ("Produit", reglages.produitNom) { modifier(reglages.copy(produitNom = it)) }
                Champ("Prix (FCFA)", reglages.produitPrix) { modifier(reglages.copy(produitPrix = it)) }
            }
            Interrupteur("Bande défilante", reglages.defileOn) { modifier(reglages.copy(defileOn = it)) }
            if (reglages.defileOn) Champ("Texte défilant", reglages.defileTxt) { modifier(reglages.copy(defileTxt = it)) }
        }

        Plateformes(moteur.coffre)

        // Kept across lives, like the microphone's own state.
        var coupe by remember { mutableStateOf(false) }
        Section("Direct") {
            // The switch is disabled while live, so the choice to record a copy cannot change
            // during a stream.
            Interrupteur("Enregistrer une copie", reglages.enregistrer, !etat.enDirect) {
                modifier(reglages.copy(enregistrer = it))
            }
            Button(
                onClick = { alerte = if (etat.enDirect) "".also { moteur.arreter() } else moteur.demarrer() ?: "" },
                modifier = Modifier.fillMaxWidth(),
                colors = if (etat.enDirect) ButtonDefaults.buttonColors(Color(0xFFB3261E), Color.White)
                else ButtonDefaults.buttonColors(Ambre, Bleu)
            ) { Text(if (etat.enDirect) "Arrêter le direct" else "Passer en direct") }
            if (etat.enDirect) {
                Text("● En direct ${duree(etat.secondes)} · ${etat.fps} images/s", color = Ambre)
                etat.destinations.forEach { d ->
                    val statut = STATUTS[d.statut] ?: d.statut
                    Text("${d.nom} : $statut" + if (d.message.isNotEmpty()) " — ${d.message}" else "")
                }
                Interrupteur("Couper le micro", coupe) { coupe = it; moteur.coupureMicro(it) }
            } else if (etat.secondes > 0) {
                Text("Durée : ${duree(etat.secondes)}")
            }
            // The message is skipped when it equals the error, because the next line already shows
            // that text in red.
            if (etat.message.isNotEmpty() && etat.message != etat.erreur) Text(etat.message)
            if (etat.erreur.isNotEmpty()) Text(etat.erreur, color = Rouge)
            if (etat.copie.isNotEmpty()) Text("Copie : ${etat.copie}")
        }

        LicenceSection(moteur, activity)
    }
}

/** Permissions, puis l'aperçu sur une SurfaceView tant que l'écran est là. */
@Composable
private fun Apercu(
    moteur: Moteur, activity: ComponentActivity, apercu: Boolean,
    signaler: (String) -> Unit, cameraChangee: () -> Unit
) {
    // Read once from the current grant state; afterwards only the launcher result below changes
    // it.
    var autorise by remember {
        mutableStateOf(PERMISSIONS.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
    }
    val demande = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        autorise = PERMISSIONS.all { r[it] == true }
    }
    if (!autorise) {
        Button(onClick = { demande.launch(PERMISSIONS) }, content = Textes.autoriser)
        // Until both permissions are granted, nothing else in this section is composed.
        return
    }
    AndroidView(
        factory = { c -> SurfaceView(c).also { vue -> moteur.demarrerApercu(vue)?.let(signaler) } },
        modifier = Modifier.fillMaxWidth().height(240.dp)
    )
    // Runs when this section leaves the composition, for example when the activity is destroyed,
    // and stops the preview.
    DisposableEffect(Unit) { onDispose { moteur.arreterApercu() } }
    // Keyed on the preview flag: the loop is launched when the flag turns true, and it is
    // cancelled when the flag changes or the section leaves.
    LaunchedEffect(apercu) { if (apercu) moteur.lancerBoucleHabillage() }
    OutlinedButton(colors = Lien, onClick = { moteur.changerCamera(); cameraChangee() }, content = Textes.retourner)
}

@Composable
private fun Plateformes(coffre: Coffre) {
    // The list is read from the Coffre once; after that, sauver keeps the shown list and the
    // stored one in step.
    var liste by remember { mutableStateOf(coffre.destinations()) }
    var edition by remember { mutableStateOf<Destination?>(null) }
    val sauver = { l: List<Destination> -> coffre.enregistrerDestinations(l); liste = l }
    Section("Plateformes") {
        liste.forEach { d ->
            Interrupteur("${d.nom} · ${Destination.PRESETS[d.plateforme]?.first ?: d.plateforme}", d.actif) { actif ->
                sauver(liste.map { if (it.id == d.id) it.copy(actif = actif) else it })
            }
            Row {
                TextButton(colors = Lien, onClick = { edition = d }, content = Textes.modifierPlateforme)
                // Removal is by id, and saving the shorter list also drops that platform's stored
                // key.
                TextButton(colors = Lien, onClick = { sauver(liste.filter { it.id != d.id }) }, content = Textes.supprimer)
            }
        }
        // getValue throws if the map has no "youtube" entry, so that preset must exist; its name
        // and server prefill a new destination.
        val (nom, serveur) = Destination.PRESETS.getValue("youtube")
        OutlinedButton(
            colors = Lien,
            onClick = { edition = Destination(nom = nom, plateforme = "youtube", serveur = serveur, cle = "") },
            content = Textes.ajouterPlateforme
        )
    }
    edition?.let { depart ->
        Editeur(depart, { edition = null }) { d ->
            sauver(if (liste.any { it.id == d.id }) liste.map { if (it.id == d.id) d else it } else liste + d)
            edition = null
        }
    }
}

/** Ajout ou modification d'une plateforme. */
@Composable
private fun Editeur(depart: Destination, fermer: () -> Unit, enregistrer: (Destination) -> Unit) {
    // A working copy: edits change only this copy until Enregistrer passes validation.
    var d by remember { mutableStateOf(depart) }
    var refus by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(colors = Lien, onClick = {
                refus = when {
                    // The server is checked before the key, so only the first problem is shown at
                    // a time.
                    !Destination.serveurValide(d.serveur) -> "Adresse du serveur invalide : rtmp://… ou rtmps://…"
                    !Destination.cleValide(d.cle) -> "Clé de diffusion absente ou invalide."
                    else -> "".also { enregistrer(d.copy(serveur = d.serveur.trim(), cle = d.cle.trim())) }
                }
            }, content = Textes.enregistrer)
        },
        dismissButton = { TextButton(colors = Lien, onClick = fermer, content = Textes.annuler) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Destination.PRESETS.forEach { (cle, p) ->
                    Interrupteur(p.first, d.plateforme == cle) {
                        d = d.copy(plateforme = cle, nom = p.first, serveur = p.second)
                    }
                }
                Destination.PRESETS[d.plateforme]?.third?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedTextField(d.nom, { d = d.copy(nom = it) }, label = Textes.nomAffiche, singleLine = true)
                OutlinedTextField(d.serveur, { d = d.copy(serveur = it) }, label = Textes.adresseServeur, singleLine = true)
                OutlinedTextField(
                    d.cle, { d = d.copy(cle = it) }, label = Textes.cleDiffusion, singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                if (refus.isNotEmpty()) Text(refus, color = Rouge)
            }
        }
    )
}

@Composable
private fun LicenceSection(moteur: Moteur, activity: ComponentActivity) {
    var licence by remember { mutableStateOf(moteur.licence()) }
    var jeton by remember { mutableStateOf("") }
    var info by remember { mutableStateOf("") }
    // In order: store the token, reload the licence from the Coffre, then ask the engine to
    // refresh the overlay.
    val changer = { j: String ->
        moteur.coffre.enregistrerJeton(j)
        licence = moteur.licence()
        moteur.majHabillage()
    }
    Section("Licence") {
        Text("Licence : ${licence.libelle}")
        if (licence.titulaire.isNotEmpty()) Text("Titulaire : ${licence.titulaire}")
        OutlinedTextField(jeton, { jeton = it }, Modifier.fillMaxWidth(), label = Textes.jeton)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                val e = Licence.verifier(activity, jeton)
                info = e.erreur
                if (e.valide) changer(jeton.trim())
            }, content = Textes.activer)
            OutlinedButton(colors = Lien, onClick = { changer(""); info = "" }, content = Textes.retirer)
        }
        TextButton(colors = Lien, onClick = {
            activity.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("Code machine", Licence.empreinte(activity)))
            info = "Code machine copié dans le presse-papiers."
        }, content = Textes.copierCodeMachine)
        if (info.isNotEmpty()) Text(info)
    }
}

@Composable
private fun Section(titre: String, contenu: @Composable ColumnScope.() -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = Carte)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(titre, style = MaterialTheme.typography.titleMedium, color = Ambre)
            contenu()
        }
    }
}

@Composable
private fun Interrupteur(texte: String, coche: Boolean, actif: Boolean = true, changer: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(coche, actif, Role.Switch, changer),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(texte, Modifier.weight(1f))
        Switch(coche, null, enabled = actif)
    }
}

@Composable
private fun Champ(texte: String, valeur: String, changer: (String) -> Unit) =
    OutlinedTextField(valeur, changer, Modifier.fillMaxWidth(), label = { Text(texte) }, singleLine = true)

@Composable
private fun Curseur(texte: String, unite: String, valeur: Int, bornes: IntRange, pas: Int, changer: (Int) -> Unit) {
    // A local float lets the slider move smoothly during a drag; it is reset whenever the incoming
    // value changes.
    var v by remember(valeur) { mutableFloatStateOf(valeur.toFloat()) }
    Text("$texte : ${v.roundToInt()}$unite")
    // Steps counts the positions strictly between the two ends. For 800..6000 by 100 that is 5200
    // / 100 - 1 = 51, giving 53 values 100 apart; for 15..30 by 1 it is 14, giving 16 values.
    Slider(
        v, { v = it }, valueRange = bornes.first.toFloat()..bornes.last.toFloat(),
        steps = (bornes.last - bornes.first) / pas - 1, onValueChangeFinished = { changer(v.roundToInt()) }
    )
}
