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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared, non-capturing composable lambdas (button contents and field labels) of the main screen. */
@Suppress("ktlint")
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each field holds its composable function itself: the Compose compiler already makes each one
     * a remembered, untracked lambda, as it captures nothing.
     */
    val `lambda$1215940332`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("Autoriser la caméra et le micro")
        }

    val `lambda$-1785753710`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            // The content description is null because the "Retourner" text beside the icon already
            // names the action.
            Icon(Icons.Filled.Cameraswitch, null)
            // This keeps a 6 dp gap between the icon and the label inside the row.
            Spacer(Modifier.width(6.dp))
            Text("Retourner")
        }

    val `lambda$704827656`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("Modifier")
        }

    val `lambda$529870527`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            // The color is ARGB: alpha FF is fully opaque, and R=FF, G=8B, B=8F give a light red
            // label.
            Text("Supprimer", color = Color(0xFFFF8B8F))
        }

    val `lambda$-1859178974`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("+ Ajouter une plateforme")
        }

    val `lambda$-1900481443`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("Enregistrer")
        }

    val `lambda$-1412434337`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("Annuler")
        }

    /**
     * Lambdas from here on take no RowScope receiver, so they fit plain composable slots such as
     * field labels rather than button content.
     */
    val `lambda$-1399693451`: @Composable() ((() -> Unit)) =
        @Composable fun() {
            Text("Nom affiché")
        }

    val `lambda$942428524`: @Composable() ((() -> Unit)) =
        @Composable fun() {
            Text("Adresse du serveur")
        }

    val `lambda$2106009709`: @Composable() ((() -> Unit)) =
        @Composable fun() {
            Text("Clé de diffusion")
        }

    val `lambda$1935639043`: @Composable() ((() -> Unit)) =
        @Composable fun() {
            Text("Vertical 9:16 · TikTok")
        }

    val `lambda$-1786903764`: @Composable() ((() -> Unit)) =
        @Composable fun() {
            Text("Horizontal 16:9")
        }

    val `lambda$1975973848`: @Composable() ((() -> Unit)) =
        @Composable fun() {
            // The trailing ellipsis is literal text, so only the token's prefix is shown.
            Text("Jeton THOR-LIC-…")
        }

    val `lambda$299863902`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("Activer")
        }

    val `lambda$2039447329`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("Retirer")
        }

    val `lambda$-1479102891`: @Composable() (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text("Copier le code machine")
        }
}
