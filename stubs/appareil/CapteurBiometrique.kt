/*
 * Stand-in for the device's biometric sensor: a Robolectric shadow of the framework's
 * BiometricPrompt, registered in robolectric.properties (shadows=). It keeps what authenticate was
 * given; confirmer() is the user confirming, which hands back the same crypto object, and annuler()
 * the user cancelling. androidx.biometric stays in between, as in the app. Robolectric's own shadow
 * hands back no crypto object.
 */
package fr.jalberex.poterne.appareil

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class CapteurBiometrique {
    private class Demande(
        val crypto: BiometricPrompt.CryptoObject,
        val executeur: Executor,
        val rappel: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        annulation: CancellationSignal,
        executeur: Executor,
        rappel: BiometricPrompt.AuthenticationCallback,
    ) {
        demande = Demande(crypto, executeur, rappel)
    }

    companion object {
        private var demande: Demande? = null

        /** Une confirmation est-elle attendue ? */
        fun ouvert() = demande != null

        /** L'utilisateur confirme : le même objet crypto revient, authentifié. */
        fun confirmer() = repondre {
            rappel.onAuthenticationSucceeded(
                BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
        }

        /** L'utilisateur annule. */
        fun annuler() = repondre {
            rappel.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "refusé par l'utilisateur")
        }

        private fun repondre(reponse: Demande.() -> Unit) {
            val d = checkNotNull(demande) { "aucune confirmation demandée" }
            demande = null
            d.executeur.execute { d.reponse() }
        }
    }
}
