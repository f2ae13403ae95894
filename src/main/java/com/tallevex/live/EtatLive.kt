package com.tallevex.live

/** Instantané d'état publié vers l'interface. */
data class EtatLive(
    val enDirect: Boolean = false,
    val apercu: Boolean = false,
    val secondes: Int = 0,
    val destinations: List<EtatDest> = emptyList(),
    val message: String = "",
    /** Message d'erreur visible à l'utilisateur (vide si tout va bien). */
    val erreur: String = "",
    /** Images/s. */
    val fps: Int = 0,
    val copie: String = "",
)
