/*
 * Sets up the single screen of the app by getting the engine from Moteur.obtenir. It wraps the
 * Ecran composable in a dark Material theme built from the app's colours, and hands Ecran both the
 * engine and this activity.
 */
package com.tallevex.live

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * MainActivity — l'écran unique de THOR Live.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val moteur = Moteur.obtenir(this)
        setContent {
            // Palette THOR.
            MaterialTheme(colorScheme = darkColorScheme(
                primary = Bleu,
                onPrimary = Color.White,
                secondary = Ambre,
                background = Fond,
                onBackground = Color(0xFFE8ECF5),
                surface = Carte,
                onSurface = Color(0xFFE8ECF5)
            )) {
                Ecran(moteur, this)
            }
        }
    }
}
