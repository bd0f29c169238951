/*
 * Carries the open-session count; zero or below stops the foreground service.
 */
package fr.jalberex.poterne.securite

import app.tauri.annotation.InvokeArg

/** Le nombre de sessions ouvertes. */
@InvokeArg
class ArgSessions {
    var nombre: Int = 0
}
