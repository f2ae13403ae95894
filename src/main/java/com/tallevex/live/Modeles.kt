package com.tallevex.live

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Conversion d'un texte JSON en liste d'objets.
 *
 * Si le texte n'est PAS un tableau JSON (par exemple une page d'erreur en
 * HTML), on renvoie une liste vide au lieu de planter.
 */
@Throws(JSONException::class)
fun listeDepuisJson(texte: String): List<JSONObject> {
    val brut = try {
        JSONArray(texte)
    } catch (e: Exception) {
        return emptyList()
    }
    // Only a failure to parse the array is caught. A non-object element makes getJSONObject throw
    // JSONException.
    return (0 until brut.length()).map { brut.getJSONObject(it) }
}
