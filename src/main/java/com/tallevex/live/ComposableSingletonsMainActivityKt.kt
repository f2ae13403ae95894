package com.tallevex.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared, non-capturing composable lambdas (button contents and field labels) of the main screen. */
@Suppress("ktlint")
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * The integer is the key that identifies this lambda's group in the composition, so each
     * instance keeps its own. false marks it untracked: it captures nothing, so it never needs to
     * recompose on its own.
     */
    val `lambda$1215940332`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        1215940332,
        false,
        @Composable fun RowScope.() {
            Text("Autoriser la caméra et le micro")
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$-1785753710`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1785753710,
        false,
        @Composable fun RowScope.() {
            // The content description is null because the "Retourner" text beside the icon already
            // names the action.
            Icon(Icons.Filled.Cameraswitch, null)
            // This keeps a 6 dp gap between the icon and the label inside the row.
            Spacer(Modifier.width(6.dp))
            Text("Retourner")
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$704827656`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        704827656,
        false,
        @Composable fun RowScope.() {
            Text("Modifier")
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$529870527`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        529870527,
        false,
        @Composable fun RowScope.() {
            // The color is ARGB: alpha FF is fully opaque, and R=FF, G=8B, B=8F give a light red
            // label.
            Text("Supprimer", color = Color(0xFFFF8B8F))
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$-1859178974`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1859178974,
        false,
        @Composable fun RowScope.() {
            Text("+ Ajouter une plateforme")
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$-1900481443`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1900481443,
        false,
        @Composable fun RowScope.() {
            Text("Enregistrer")
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$-1412434337`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1412434337,
        false,
        @Composable fun RowScope.() {
            Text("Annuler")
        }
    ) as @Composable() (RowScope.() -> Unit)

    /**
     * Lambdas from here on take no RowScope receiver, so they fit plain composable slots such as
     * field labels rather than button content.
     */
    val `lambda$-1399693451`: @Composable() ((() -> Unit)) = composableLambdaInstance(
        -1399693451,
        false,
        @Composable fun() {
            Text("Nom affiché")
        }
    ) as @Composable() ((() -> Unit))

    val `lambda$942428524`: @Composable() ((() -> Unit)) = composableLambdaInstance(
        942428524,
        false,
        @Composable fun() {
            Text("Adresse du serveur")
        }
    ) as @Composable() ((() -> Unit))

    val `lambda$2106009709`: @Composable() ((() -> Unit)) = composableLambdaInstance(
        2106009709,
        false,
        @Composable fun() {
            Text("Clé de diffusion")
        }
    ) as @Composable() ((() -> Unit))

    val `lambda$1935639043`: @Composable() ((() -> Unit)) = composableLambdaInstance(
        1935639043,
        false,
        @Composable fun() {
            Text("Vertical 9:16 · TikTok")
        }
    ) as @Composable() ((() -> Unit))

    val `lambda$-1786903764`: @Composable() ((() -> Unit)) = composableLambdaInstance(
        -1786903764,
        false,
        @Composable fun() {
            Text("Horizontal 16:9")
        }
    ) as @Composable() ((() -> Unit))

    val `lambda$1975973848`: @Composable() ((() -> Unit)) = composableLambdaInstance(
        1975973848,
        false,
        @Composable fun() {
            // The trailing ellipsis is literal text, so only the token's prefix is shown.
            Text("Jeton THOR-LIC-…")
        }
    ) as @Composable() ((() -> Unit))

    val `lambda$299863902`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        299863902,
        false,
        @Composable fun RowScope.() {
            Text("Activer")
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$2039447329`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        2039447329,
        false,
        @Composable fun RowScope.() {
            Text("Retirer")
        }
    ) as @Composable() (RowScope.() -> Unit)

    val `lambda$-1479102891`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1479102891,
        false,
        @Composable fun RowScope.() {
            Text("Copier le code machine")
        }
    ) as @Composable() (RowScope.() -> Unit)
}
