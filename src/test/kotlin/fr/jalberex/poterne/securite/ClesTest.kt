/*
 * Tests the plug-in's key commands (genererCle, cleExiste, signer and supprimerCle) on alias k1,
 * each called through Hote under Robolectric. JUnit builds a new instance for each test, so each
 * test gets a new Hote, and its init installs an empty in-memory AndroidKeyStore. Signing is
 * two-phase: the Reponse stays empty until CapteurBiometrique confirms or cancels, then
 * laisserAndroidFaire lets the answer arrive. Signatures are checked separately by the JDK's EC
 * provider, using the public point returned.
 */
package fr.jalberex.poterne.securite

import android.content.pm.PackageManager
import fr.jalberex.poterne.appareil.CapteurBiometrique
import fr.jalberex.poterne.appareil.Hote
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClesTest {
    private val hote = Hote()
    /**
     * The same bytes are signed and then verified, so a signature over anything else must fail.
     */
    private val donnees = "session ssh".toByteArray()

    /**
     * The !! makes the test fail if generation was rejected instead of resolved.
     */
    private fun genererCle(): ByteArray =
        Base64.getDecoder().decode(hote.appeler("genererCle", """{"id":"k1"}""").resultat!!.getString("donnees"))

    /**
     * The result is compared as JSON text; a rejected call has a null result, which prints as
     * "null".
     */
    private fun existe() = hote.appeler("cleExiste", """{"id":"k1"}""").resultat.toString()

    private fun signer(id: String = "k1") =
        hote.appeler("signer", """{"id":"$id","donnees":"${Base64.getEncoder().encodeToString(donnees)}"}""")

    /** Vérifie une signature DER avec le point public non compressé, par le JDK. */
    private fun verifie(point: ByteArray, signature: ByteArray, octets: ByteArray): Boolean {
        val courbe = AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        // An uncompressed point is 65 bytes: 0x04, then 32 bytes of X at 1..32 and 32 of Y at
        // 33..64; the 1 in BigInteger(1, …) reads each half as unsigned.
        val w = ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65)))
        val publique = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, courbe))
        // SHA256withECDSA hashes the data itself and expects a DER-encoded signature.
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(publique)
            update(octets)
            verify(signature)
        }
    }

    @Test
    fun `genererCle rend le point public non compressé`() {
        val point = genererCle()
        // 65 = 1 prefix byte + 2 × 32 coordinate bytes for a P-256 point.
        assertEquals(65, point.size)
        assertEquals(0x04.toByte(), point[0])
        assertEquals("""{"existe":true}""", existe())
    }

    @Test
    fun `signer après confirmation rend une signature que le point vérifie`() {
        val point = genererCle()
        val reponse = signer()
        // A null result here shows that signer waits for the user instead of signing at once.
        assertNull(reponse.resultat)
        CapteurBiometrique.confirmer()
        // The answer is run through the executor given to authenticate, so the main looper is
        // idled before the result is read.
        hote.laisserAndroidFaire()
        val signature = Base64.getDecoder().decode(reponse.resultat!!.getString("donnees"))
        assertTrue(verifie(point, signature, donnees))
        // Failing on other data shows the signature covers these exact bytes.
        assertFalse(verifie(point, signature, "autre chose".toByteArray()))
    }

    @Test
    fun `annuler la confirmation rejette la signature`() {
        genererCle()
        val reponse = signer()
        CapteurBiometrique.annuler()
        hote.laisserAndroidFaire()
        assertTrue(reponse.rejet!!.startsWith("annulé : "))
    }

    @Test
    fun `une clé inconnue est rejetée sans confirmation`() {
        // The exact message is expected, and the call must reject before any prompt opens.
        assertEquals("Cette clé n'est pas dans le Keystore de ce téléphone.", signer("absente").rejet)
        assertFalse(CapteurBiometrique.ouvert())
    }

    @Test
    fun `supprimerCle retire la clé`() {
        genererCle()
        assertEquals("{}", hote.appeler("supprimerCle", """{"id":"k1"}""").resultat.toString())
        assertEquals("""{"existe":false}""", existe())
    }

    @Test
    fun `avec un StrongBox annoncé, genererCle passe par le repli`() {
        // The in-memory Keystore throws StrongBoxUnavailableException for a StrongBox-backed spec,
        // so a 65-byte point means generation still succeeded after the refusal.
        shadowOf(hote.activite.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        assertEquals(65, genererCle().size)
        assertEquals("""{"existe":true}""", existe())
    }
}
