/*
 * Stand-in for the host's Tauri Android API (package app.tauri.annotation), which is not served by
 * any registry: only the three annotations that the plug-in carries. The Tauri app that loads the
 * plug-in brings the real ones.
 */
package app.tauri.annotation

/** Marque la classe d'un plug-in que l'hôte charge. */
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

/** Marque une méthode que le JavaScript appelle par son nom. */
@Target(AnnotationTarget.FUNCTION)
annotation class Command

/** Marque une classe sur laquelle les arguments JSON d'un appel sont lus. */
@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
