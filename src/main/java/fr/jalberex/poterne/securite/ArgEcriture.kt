/*
 * Carries the address and plaintext value parsed by the vault write command.
 */
package fr.jalberex.poterne.securite

import app.tauri.annotation.InvokeArg

/** Une adresse et ce qu'il y a à y ranger. */
@InvokeArg
class ArgEcriture {
    lateinit var cle: String
    lateinit var valeur: String
}
