/*
 * Carries the key id that commands append to the Keystore alias prefix.
 */
package fr.jalberex.poterne.securite

import app.tauri.annotation.InvokeArg

/** L'identifiant d'une clé, côté Keystore. */
@InvokeArg
class ArgId {
    lateinit var id: String
    var nom: String? = null
}
