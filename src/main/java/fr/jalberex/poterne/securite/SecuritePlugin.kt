/*
 * Exposes Tauri commands backed by the Android Keystore. The first part is a vault: string values
 * are encrypted with one AES-GCM key and stored in private preferences. The second part is per-id
 * EC signing keys, whose private half is used only through a biometric or device-credential
 * prompt. The Keystore and the preferences are opened lazily and shared by every command. A vault
 * entry is base64 of the IV followed by ciphertext and tag, with its address as AAD, so lire can
 * only parse what ecrire produced. Key generation tries StrongBox first and retries without it
 * when refused. A last command starts or stops a foreground service from a session count.
 */
package fr.jalberex.poterne.securite

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

/**
 * Le coffre local de Poterne : une clé AES générée dans le Keystore,
 * qui ne quitte jamais le boîtier, chiffre les entrées du coffre avant
 * leur écriture en préférences. Sur un appareil dont le Keystore
 * dispose d'un StrongBox, la clé y est conservée.
 *
 * Les clés SSH sont créées directement dans le Keystore : leur clé
 * privée ne sert qu'à signer sur place, après confirmation biométrique
 * ou par le mot de passe de l'appareil.
 */
@TauriPlugin
class SecuritePlugin(private val activity: Activity) : Plugin(activity) {
    /**
     * Opened on first use; load(null) must run before AndroidKeyStore can be queried, and no
     * password applies to it.
     */
    private val keystore: KeyStore by lazy {
        KeyStore.getInstance(MAGASIN).apply { load(null) }
    }
    /**
     * Each preference key is a vault address and each value an encoded IV-plus-ciphertext blob,
     * which is why cles can list addresses straight from this file.
     */
    private val preferences: SharedPreferences by lazy {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    /** L'appareil dispose-t-il d'un StrongBox ? */
    private fun aStrongBox(): Boolean = activity.packageManager
        .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    /** La clé AES du coffre, créée une fois pour toutes puis réutilisée. */
    private fun cleCoffre(): SecretKey {
        (keystore.getKey(CLE_COFFRE, null) as? SecretKey)?.let { return it }
        // Reached only when no secret key exists under CLE_COFFRE; every later call returns the
        // stored key above, so all entries share one key.
        val generateur = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, MAGASIN)
        try {
            // Sans authentification exigée pour la clé du coffre.
            generateur.init(specCleCoffre(aStrongBox()))
            return generateur.generateKey()
        } catch (e: StrongBoxUnavailableException) {
            // A device may advertise StrongBox yet refuse this spec; the same generator is
            // re-initialised with StrongBox off, so a key is still created.
            generateur.init(specCleCoffre(false))
            return generateur.generateKey()
        }
    }

    /** Les caractéristiques de la clé du coffre, StrongBox ou non. */
    private fun specCleCoffre(strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(
            CLE_COFFRE,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setIsStrongBoxBacked(strongBox)
            .build()

    /** Lire une entrée du coffre, ou null si elle n'existe pas. */
    @Command
    fun lire(invoke: Invoke) {
        try {
            val arg = invoke.parseArgs(ArgCle::class.java)
            // A missing address yields null here, which resolves as valeur null rather than as an
            // error.
            val brut = preferences.getString(arg.cle, null)
            val resultat = JSObject()
            if (brut == null) {
                resultat.put("valeur", JSONObject.NULL)
            } else {
                // Layout mirrors ecrire: bytes 0 to 11 are the IV, the rest is ciphertext plus the
                // 16-byte tag, e.g. a 5-byte value is stored as 12 + 5 + 16 = 33 bytes.
                val octets = Base64.decode(brut, Base64.NO_WRAP)
                val iv = octets.copyOfRange(0, 12)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The 128-bit tag length must match encryption; a different key or altered bytes
                // make doFinal throw, which ends in the rejection below.
                cipher.init(Cipher.DECRYPT_MODE, cleCoffre(), GCMParameterSpec(128, iv))
                // AAD = l'adresse même : une entrée déplacée sous une
                // autre adresse devient illisible.
                cipher.updateAAD(arg.cle.toByteArray(Charsets.UTF_8))
                // A blob under 12 bytes already fails at copyOfRange; one under 28 bytes cannot
                // hold a tag and fails here.
                val clair = cipher.doFinal(octets, 12, octets.size - 12)
                resultat.put("valeur", String(clair, Charsets.UTF_8))
            }
            invoke.resolve(resultat)
        } catch (e: Exception) {
            // Every failure, from bad base64 to a tag mismatch, becomes a rejection with the
            // exception message or a fallback text.
            invoke.reject(e.message ?: "lecture impossible")
        }
    }

    /** Écrire une entrée du coffre. */
    @Command
    fun ecrire(invoke: Invoke) {
        try {
            val arg = invoke.parseArgs(ArgEcriture::class.java)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher picks a fresh one for each call, read back below
            // through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, cleCoffre())
            // The address is bound as AAD before doFinal; lire must feed the same UTF-8 bytes or
            // tag verification fails.
            cipher.updateAAD(arg.cle.toByteArray(Charsets.UTF_8))
            val chiffre = cipher.doFinal(arg.valeur.toByteArray(Charsets.UTF_8))
            // L'IV, qui n'a pas besoin d'être secret mais doit être
            // unique par message, est préposé au chiffré.
            val stockage = cipher.iv + chiffre
            // An existing entry at the same address is overwritten; apply() writes in the
            // background, so the command resolves before the value reaches disk.
            preferences.edit()
                .putString(arg.cle, Base64.encodeToString(stockage, Base64.NO_WRAP))
                .apply()
            invoke.resolve(JSObject())
        } catch (e: Exception) {
            invoke.reject(e.message ?: "écriture impossible")
        }
    }

    /** Effacer une entrée du coffre. */
    @Command
    fun effacer(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgCle::class.java)
        // Removing an absent address changes nothing, and the command still resolves with an empty
        // object.
        preferences.edit().remove(arg.cle).apply()
        invoke.resolve(JSObject())
    }

    /** Les adresses connues du coffre. */
    @Command
    fun cles(invoke: Invoke) {
        val tableau = JSArray()
        // Every key in the preferences file is returned, in the map's unspecified order.
        preferences.all.keys.forEach { tableau.put(it) }
        invoke.resolve(JSObject().put("cles", tableau))
    }

    /**
     * Créer une clé matérielle exploitable après confirmation
     * biométrique, et rendre sa clé publique en octets bruts du
     * point non compressé.
     */
    @Command
    fun genererCle(invoke: Invoke) {
        try {
            val arg = invoke.parseArgs(ArgId::class.java)
            // The pair is created inside AndroidKeyStore under PREFIXE_CLE plus the given id, the
            // alias signer, supprimerCle and cleExiste rebuild.
            val generateur = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                MAGASIN,
            )
            val paire = try {
                generateur.initialize(specCleGeneree(arg, aStrongBox()))
                generateur.generateKeyPair()
            } catch (e: StrongBoxUnavailableException) {
                generateur.initialize(specCleGeneree(arg, false))
                generateur.generateKeyPair()
            }
            // The public point is written in uncompressed form: 0x04, then X and Y each on 32
            // bytes, 65 bytes in all.
            val point = (paire.public as ECPublicKey).w
            val brut = byteArrayOf(0x04) +
                octets32(point.affineX) + octets32(point.affineY)
            invoke.resolve(JSObject().put("donnees", Base64.encodeToString(brut, Base64.NO_WRAP)))
        } catch (e: Exception) {
            invoke.reject(e.message ?: "création de la clé impossible")
        }
    }

    /** Les caractéristiques : nistp256, signature seule, auth exigée. */
    private fun specCleGeneree(arg: ArgId, strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(
            PREFIXE_CLE + arg.id,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            // Un usage par authentification : chaque signature
            // redemande une confirmation biométrique ou le mot de
            // passe de l'appareil.
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            .setInvalidatedByBiometricEnrollment(false)
            .setIsStrongBoxBacked(strongBox)
            .build()

    /** Une coordonnée sur exactement 32 octets, complétée ou tronquée à gauche. */
    private fun octets32(grand: BigInteger): ByteArray {
        // toByteArray is minimal two's complement: a coordinate with its top bit set comes back as
        // 33 bytes with a leading zero, one with leading zero bytes comes back shorter.
        val brut = grand.toByteArray()
        // E.g. a 31-byte value gets one zero byte prepended, which keeps the big-endian value
        // unchanged.
        return when {
            brut.size == 32 -> brut
            // Only the 33-byte sign-padded case reaches here, since a P-256 coordinate fits in 32
            // bytes; dropping the first byte removes just that padding.
            brut.size > 32 -> brut.copyOfRange(brut.size - 32, brut.size)
            else -> ByteArray(32 - brut.size) + brut
        }
    }

    /**
     * Signer des données avec une clé matérielle : l'opérateur
     * confirme au doigt ou au mot de passe de l'appareil, et le
     * Keystore signe sans jamais laisser la clé quitter le boîtier.
     */
    @Command
    fun signer(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgSignature::class.java)
        // A missing alias, or an entry that is not a private key, ends in a plain rejection before
        // any prompt appears.
        val cle = keystore.getKey(PREFIXE_CLE + arg.id, null) as? PrivateKey
        if (cle == null) {
            invoke.reject("Cette clé n'est pas dans le Keystore de ce téléphone.")
            return
        }
        // Decoded once here and captured by the callback, which signs exactly these bytes after
        // authentication.
        val donnees = Base64.decode(arg.donnees, Base64.NO_WRAP)
        // SHA256withECDSA matches the single SHA-256 digest allowed for these keys; sign() returns
        // the DER-encoded ECDSA signature.
        val signature = Signature.getInstance("SHA256withECDSA")
        try {
            // initSign must succeed first, because the prompt's CryptoObject wraps this
            // initialised Signature; an unusable key is rejected here, before any UI.
            signature.initSign(cle)
        } catch (e: Exception) {
            invoke.reject(e.message ?: "clé inutilisable")
            return
        }
        // BiometricPrompt is built and shown on the main thread and needs a FragmentActivity host,
        // hence the cast below.
        activity.runOnUiThread {
            val activiteHote = activity as? FragmentActivity
            if (activiteHote == null) {
                invoke.reject("Confirmation impossible sur cet écran.")
                return@runOnUiThread
            }
            val prompt = BiometricPrompt(
                activiteHote,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(resultat: BiometricPrompt.AuthenticationResult) {
                        try {
                            // Pour une clé exigeant l'authentification
                            // par usage, c'est la signature du
                            // CryptoObject authentifié qu'il faut utiliser.
                            val signe = resultat.cryptoObject!!.signature!!
                            // The whole payload is hashed in one update, and the signature is sent
                            // back as base64.
                            signe.update(donnees)
                            invoke.resolve(JSObject().put("donnees", Base64.encodeToString(signe.sign(), Base64.NO_WRAP)))
                        } catch (e: Exception) {
                            invoke.reject(e.message ?: "signature impossible")
                        }
                    }
                    // Covers cancellation, lockout and missing enrolment alike; a single
                    // unrecognised finger only calls the unoverridden onAuthenticationFailed and
                    // leaves the prompt open.
                    override fun onAuthenticationError(code: Int, message: CharSequence) {
                        invoke.reject("annulé : $message")
                    }
                },
            )
            // No negative button is set, since the builder refuses one when DEVICE_CREDENTIAL is
            // allowed.
            val dialogue = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Connexion SSH")
                .setSubtitle("Confirme l'utilisation de ta clé Poterne")
                // Forte biométrie, ou repli sur le mot de passe
                // de l'appareil.
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build()
            // Le CryptoObject lie la signature à cette authentification.
            prompt.authenticate(dialogue, BiometricPrompt.CryptoObject(signature))
        }
    }

    /** Retirer une clé du Keystore. */
    @Command
    fun supprimerCle(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgId::class.java)
        try {
            // Deletes the whole pair under that alias; once the arguments parse, the command
            // resolves even if deletion throws.
            keystore.deleteEntry(PREFIXE_CLE + arg.id)
        } catch (e: Exception) {
            // L'absence n'est ici pas une erreur.
        }
        invoke.resolve(JSObject())
    }

    /** La clé est-elle bien dans le Keystore ? */
    @Command
    fun cleExiste(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgId::class.java)
        // Checks only that the alias exists, not that it holds a private key as signer requires.
        val existe = keystore.containsAlias(PREFIXE_CLE + arg.id)
        invoke.resolve(JSObject().put("existe", existe))
    }

    /**
     * Maintenir l'application en vie par un service de premier plan
     * pendant que des sessions sont ouvertes ; `0` arrête le service.
     */
    @Command
    fun sessions(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgSessions::class.java)
        // One explicit intent for ServiceSessions serves both the stop and the start branches.
        val intention = Intent(
            activity,
            ServiceSessions::class.java,
        )
        // Zero or a negative count stops the service; stopping one that is not running has no
        // effect.
        if (arg.nombre <= 0) {
            activity.stopService(intention)
        } else {
            // Android 13 demande la permission d'afficher la
            // notification du service.
            if (
                Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request is asynchronous and its answer is not awaited; the service start
                // below happens either way.
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    4272,
                )
            }
            // The count travels as the nombre extra; each positive call delivers it again through
            // a new start command.
            intention.putExtra(ServiceSessions.EXTRA_NOMBRE, arg.nombre)
            try {
                ContextCompat.startForegroundService(
                    activity,
                    intention,
                )
            } catch (e: Exception) {
                // Service refusé par le système : les sessions
                // vivent sans lui.
            }
        }
        // Resolves with no payload in both branches, including when the system refused the start.
        invoke.resolve()
    }
}
