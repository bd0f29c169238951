package fr.jalberex.poterne.securite

import app.tauri.plugin.JSObject
import fr.jalberex.poterne.appareil.Hote

/** Ce qu'un appel a rendu jusqu'ici : rien tant qu'une confirmation est attendue. */
class Reponse {
    var resultat: JSObject? = null
    var rejet: String? = null
}

/** Appelle une commande par son nom, comme l'hôte, et garde sa réponse. */
fun Hote.appeler(nom: String, json: String = "{}") = Reponse().also { reponse ->
    appeler(nom, json) { resultat, rejet ->
        reponse.resultat = resultat
        reponse.rejet = rejet
    }
}
