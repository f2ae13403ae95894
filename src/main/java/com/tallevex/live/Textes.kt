/*
 * Holds the screen's fixed texts as composable lambdas that Ecran passes into button content and
 * label slots. The first group takes a RowScope receiver so it fits button content; the later
 * group takes none, so it fits text field and chip labels. EcranTest finds nodes by these exact
 * strings, so changing a text also means changing the tests that click or read it.
 */
package com.tallevex.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, non-capturing composable lambdas (button contents and field labels) of the main screen. */
internal object Textes {
    /**
     * Each field holds its composable function itself: the Compose compiler already makes each one
     * a remembered, untracked lambda, as it captures nothing.
     */
    val autoriser: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // This is shown on its own until both the camera and the microphone are granted.
            Text("Autoriser la caméra et le micro")
        }

    val retourner: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // The content description is null because the "Retourner" text beside the icon already
            // names the action.
            Icon(Icons.Filled.Cameraswitch, null)
            // This keeps a 6 dp gap between the icon and the label inside the row.
            Spacer(Modifier.width(6.dp))
            // The camera-flip test clicks this exact label.
            Text("Retourner")
        }

    val modifierPlateforme: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Modifier")
        }

    val supprimer: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // Drawn in the palette's Rouge, the same color the screen uses for error texts.
            Text("Supprimer", color = Rouge)
        }

    val ajouterPlateforme: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("+ Ajouter une plateforme")
        }

    val enregistrer: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Enregistrer")
        }

    val annuler: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Annuler")
        }

    /**
     * Lambdas from here on take no RowScope receiver, so they fit plain composable slots such as
     * field labels rather than button content.
     */
    val nomAffiche: @Composable () -> Unit =
        @Composable fun() {
            // Tests find the editor's fields by these label texts and then type into them.
            Text("Nom affiché")
        }

    val adresseServeur: @Composable () -> Unit =
        @Composable fun() {
            Text("Adresse du serveur")
        }

    val cleDiffusion: @Composable () -> Unit =
        @Composable fun() {
            Text("Clé de diffusion")
        }

    val vertical: @Composable () -> Unit =
        @Composable fun() {
            // Used as the FilterChip labels for the two formats.
            Text("Vertical 9:16 · TikTok")
        }

    val horizontal: @Composable () -> Unit =
        @Composable fun() {
            Text("Horizontal 16:9")
        }

    val jeton: @Composable () -> Unit =
        @Composable fun() {
            // The trailing ellipsis is literal text, so only the token's prefix is shown.
            Text("Jeton THOR-LIC-…")
        }

    val activer: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Activer")
        }

    val retirer: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Retirer")
        }

    val copierCodeMachine: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // A click on this copies the machine code to the clipboard.
            Text("Copier le code machine")
        }
}
