/*
 * Stand-in for the device's Keystore, which only a phone has: a JCA provider registered under the
 * name AndroidKeyStore, as a device's system registers it. Keys live in memory for as long as the
 * provider; they are real AES and EC keys that the JDK's own providers make from the
 * KeyGenParameterSpec that the plug-in passes (alias, key size, curve). A spec that asks for
 * StrongBox is refused with StrongBoxUnavailableException, as on a device without StrongBox. No
 * user authentication is enforced on the keys.
 */
package fr.jalberex.poterne.appareil

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class MagasinAndroid private constructor() : Provider(NOM, "1.0", "Keystore d'appareil, en mémoire") {
    /** Les clés rangées, par alias ; pour une paire, sa clé privée. */
    private val cles = HashMap<String, Key>()

    init {
        offrir("KeyStore", NOM) { Magasin() }
        offrir("KeyGenerator", "AES") { GenerateurAes() }
        offrir("KeyPairGenerator", "EC") { GenerateurEc() }
    }

    private fun offrir(type: String, algorithme: String, creer: () -> Any) =
        putService(object : Service(this, type, algorithme, "", null, null) {
            override fun newInstance(parametre: Any?) = creer()
        })

    /** Le spec que le plug-in donne à un générateur. */
    private fun specRecu(parametres: AlgorithmParameterSpec?) =
        parametres as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec attendu")

    /** Fait la clé de ce spec et la range sous son alias ; le StrongBox, que cet appareil n'a pas, est refusé. */
    private fun <T> ranger(spec: KeyGenParameterSpec?, fabriquer: (KeyGenParameterSpec) -> T, cle: (T) -> Key): T {
        checkNotNull(spec) { "générateur non initialisé" }
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
        return fabriquer(spec).also { cles[spec.keystoreAlias] = cle(it) }
    }

    inner class Magasin : KeyStoreSpi() {
        override fun engineLoad(flux: InputStream?, motDePasse: CharArray?) {}
        override fun engineGetKey(alias: String, motDePasse: CharArray?): Key? = cles[alias]
        override fun engineContainsAlias(alias: String) = alias in cles
        override fun engineDeleteEntry(alias: String) {
            cles.remove(alias)
        }

        // Ce que le plug-in n'appelle pas.
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = absent()
        override fun engineGetCertificate(alias: String): Certificate = absent()
        override fun engineGetCreationDate(alias: String): Date = absent()
        override fun engineSetKeyEntry(alias: String, cle: Key, mdp: CharArray?, chaine: Array<Certificate>?) = absent()
        override fun engineSetKeyEntry(alias: String, cle: ByteArray, chaine: Array<Certificate>?) = absent()
        override fun engineSetCertificateEntry(alias: String, certificat: Certificate) = absent()
        override fun engineAliases(): Enumeration<String> = absent()
        override fun engineSize(): Int = absent()
        override fun engineIsKeyEntry(alias: String): Boolean = absent()
        override fun engineIsCertificateEntry(alias: String): Boolean = absent()
        override fun engineGetCertificateAlias(certificat: Certificate): String = absent()
        override fun engineStore(flux: OutputStream, motDePasse: CharArray?) = absent()
    }

    inner class GenerateurAes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(parametres: AlgorithmParameterSpec?, hasard: SecureRandom?) {
            spec = specRecu(parametres)
        }

        override fun engineGenerateKey(): SecretKey =
            ranger(spec, { KeyGenerator.getInstance("AES").apply { init(it.keySize) }.generateKey() }) { it }

        override fun engineInit(hasard: SecureRandom?) = absent()
        override fun engineInit(taille: Int, hasard: SecureRandom?) = absent()
    }

    inner class GenerateurEc : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(parametres: AlgorithmParameterSpec?, hasard: SecureRandom?) {
            spec = specRecu(parametres)
        }

        override fun generateKeyPair(): KeyPair = ranger(
            spec,
            { KeyPairGenerator.getInstance("EC").apply { initialize(it.algorithmParameterSpec) }.generateKeyPair() },
        ) { it.private }

        override fun initialize(taille: Int, hasard: SecureRandom?) = absent()
    }

    companion object {
        const val NOM = "AndroidKeyStore"

        private fun absent(): Nothing = throw UnsupportedOperationException("absent de ce Keystore de substitution")

        /** Met en place un Keystore vide, comme le système d'un appareil au démarrage. */
        fun installer() {
            Security.removeProvider(NOM)
            Security.addProvider(MagasinAndroid())
        }
    }
}
