/*
 * Carries the base64 payload and key id parsed by the signing command.
 */
package fr.jalberex.poterne.securite

import app.tauri.annotation.InvokeArg

/** Ce qu'il y a à signer, en octets encodés base64. */
@InvokeArg
class ArgSignature {
    lateinit var donnees: String
    lateinit var id: String
}
