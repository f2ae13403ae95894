package com.tallevex.live

/** Statut d'une destination pendant la diffusion. */
data class EtatDest(
    val nom: String,
    val statut: String,
    val message: String = "",
)
