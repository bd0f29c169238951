/*
 * Stand-in for the Tauri app that loads the plug-in: the example host of the README's start
 * command. Under Robolectric it does the host's part and no more: a started and resumed
 * FragmentActivity, the Keystore stand-in put in place as a device's system does, SecuritePlugin
 * created with that activity, then one command a line from standard input, `name {json}`, called
 * on the @Command method of that name with an Invoke carrying the arguments; it prints what each
 * call resolved or rejected. While a biometric prompt is open, `confirmer` or `annuler` is the
 * user's answer. When the plug-in starts or stops ServiceSessions, it lets Android do so and
 * prints what a person would see.
 */
package fr.jalberex.poterne.appareil

import android.app.Notification
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import fr.jalberex.poterne.securite.SecuritePlugin
import fr.jalberex.poterne.securite.ServiceSessions
import java.lang.reflect.InvocationTargetException
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

/** L'hôte : l'activité de l'application, le plug-in qu'elle charge, et Android autour. */
class Hote {
    val activite: FragmentActivity
    private val plugin: SecuritePlugin
    private val commandes: Map<String, java.lang.reflect.Method>
    var service: ServiceController<ServiceSessions>? = null
        private set
    private var demarrages = 0

    init {
        MagasinAndroid.installer()
        activite = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        plugin = SecuritePlugin(activite)
        commandes = SecuritePlugin::class.java.methods
            .filter { it.isAnnotationPresent(Command::class.java) }
            .associateBy { it.name }
    }

    /** Appelle la commande `nom` ; sa réponse arrive à `repondre`, tout de suite ou après la confirmation. */
    fun appeler(nom: String, json: String, repondre: (resultat: JSObject?, rejet: String?) -> Unit) {
        val commande = commandes[nom] ?: return repondre(null, "commande inconnue : $nom")
        try {
            commande.invoke(plugin, Invoke(json, repondre))
        } catch (e: InvocationTargetException) {
            repondre(null, e.targetException.message ?: e.targetException.toString())
        }
        laisserAndroidFaire()
    }

    /** Ce qu'Android fait ensuite : le fil principal, et le service qu'on lui a demandé de lancer ou d'arrêter. */
    fun laisserAndroidFaire() {
        shadowOf(Looper.getMainLooper()).idle()
        val application = shadowOf(activite.application)
        application.nextStartedService?.let { intention ->
            val lance = service ?: Robolectric.buildService(ServiceSessions::class.java, intention).create()
            service = lance.withIntent(intention).startCommand(0, ++demarrages)
        }
        if (application.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
    }

    /** Ce qu'une personne voit : la notification du service, et les verrous tenus. */
    fun etatService(): String {
        val notification = service?.let { shadowOf(it.get()).lastForegroundNotification }
        val texte = notification?.let { "notification : " + it.extras.getCharSequence(Notification.EXTRA_TEXT) }
        val wifi = shadowOf(activite.application.getSystemService(WifiManager::class.java))
        return "${texte ?: "aucun service"} ; verrou de veille : ${tenu(ShadowPowerManager.getLatestWakeLock()?.isHeld == true)}" +
            " ; verrou Wi-Fi : ${tenu(wifi.activeLockCount > 0)}"
    }

    private fun tenu(oui: Boolean) = if (oui) "tenu" else "libéré"
}

@RunWith(RobolectricTestRunner::class)
class HoteExemple {
    @Test
    fun executer() {
        val hote = Hote()
        val afficher = { resultat: JSObject?, rejet: String? -> println(resultat ?: "rejet : $rejet") }
        for (ligne in generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty)) {
            when {
                ligne == "confirmer" || ligne == "annuler" -> {
                    if (!CapteurBiometrique.ouvert()) {
                        println("aucune confirmation demandée")
                        continue
                    }
                    if (ligne == "confirmer") CapteurBiometrique.confirmer() else CapteurBiometrique.annuler()
                    hote.laisserAndroidFaire()
                }
                else -> {
                    val nom = ligne.substringBefore(' ')
                    hote.appeler(nom, ligne.substringAfter(' ', "{}"), afficher)
                    if (CapteurBiometrique.ouvert()) println("confirmation demandée : confirmer ou annuler")
                    if (nom == "sessions") println(hote.etatService())
                }
            }
        }
    }
}

fun main() {
    val resultat = JUnitCore.runClasses(HoteExemple::class.java)
    resultat.failures.forEach { System.err.println(it.trace) }
    // Robolectric laisse un fil actif : la sortie est explicite.
    exitProcess(if (resultat.wasSuccessful()) 0 else 1)
}
