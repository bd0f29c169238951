/*
 * Carries the single vault address parsed by the read and erase commands.
 */
package fr.jalberex.poterne.securite

import app.tauri.annotation.InvokeArg

/** Une simple adresse de valeur. */
@InvokeArg
class ArgCle {
    lateinit var cle: String
}
