/*
 * Tests the store commands ecrire, lire, effacer and cles, and reads the SharedPreferences file
 * named PREFERENCES directly to see what was stored. Each entry is Base64 of a 12-byte IV, a
 * ciphertext as long as the plaintext and a 16-byte tag. Each test gets a new Hote, so it starts
 * with an empty Keystore.
 */
package fr.jalberex.poterne.securite

import android.content.Context
import android.content.pm.PackageManager
import fr.jalberex.poterne.appareil.Hote
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoffreTest {
    private val hote = Hote()
    private val preferences = hote.activite.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun lire(cle: String) = hote.appeler("lire", """{"cle":"$cle"}""")

    @Test
    fun `ecrire range l'IV, le chiffré et l'étiquette, jamais le texte clair`() {
        assertEquals("{}", hote.appeler("ecrire", """{"cle":"a","valeur":"secret"}""").resultat.toString())
        val octets = Base64.getDecoder().decode(preferences.getString("a", null))
        // For "secret", 12 + 6 + 16 = 34 bytes.
        assertEquals(12 + "secret".length + 16, octets.size)
        // ISO_8859_1 maps each byte to one char, so stored plaintext would show up as a substring.
        assertFalse(String(octets, Charsets.ISO_8859_1).contains("secret"))

        // A write without valeur must be rejected and leave nothing behind.
        assertNotNull(hote.appeler("ecrire", """{"cle":"c"}""").rejet)
        assertFalse(preferences.contains("c"))
    }

    @Test
    fun `lire rend la valeur écrite, et null pour une adresse inconnue`() {
        hote.appeler("ecrire", """{"cle":"a","valeur":"un"}""")
        assertEquals("""{"valeur":"un"}""", lire("a").resultat.toString())
        // An unknown key resolves with valeur null rather than rejecting.
        assertEquals("""{"valeur":null}""", lire("z").resultat.toString())
    }

    @Test
    fun `effacer retire l'entrée`() {
        hote.appeler("ecrire", """{"cle":"a","valeur":"un"}""")
        assertEquals("{}", hote.appeler("effacer", """{"cle":"a"}""").resultat.toString())
        assertEquals("""{"valeur":null}""", lire("a").resultat.toString())
    }

    @Test
    fun `cles liste les adresses du coffre`() {
        assertEquals("""{"cles":[]}""", hote.appeler("cles").resultat.toString())
        hote.appeler("ecrire", """{"cle":"a","valeur":"un"}""")
        hote.appeler("ecrire", """{"cle":"b","valeur":"deux"}""")
        val cles = hote.appeler("cles").resultat!!.getJSONArray("cles")
        // The comparison uses sets, because the order of the listed keys is not checked.
        assertEquals(setOf("a", "b"), (0 until cles.length()).map(cles::getString).toSet())
    }

    @Test
    fun `une entrée déplacée ou altérée est rejetée`() {
        hote.appeler("ecrire", """{"cle":"a","valeur":"un"}""")
        val brut = preferences.getString("a", null)
        // Bytes copied unchanged under another key must not decrypt, so the test expects each
        // entry to be bound to its key.
        preferences.edit().putString("b", brut).commit()
        assertNotNull(lire("b").rejet)

        val octets = Base64.getDecoder().decode(brut)
        // Byte 12 is the first ciphertext byte after the IV; flipping one bit must fail the tag
        // check.
        octets[12] = (octets[12].toInt() xor 1).toByte()
        preferences.edit().putString("a", Base64.getEncoder().encodeToString(octets)).commit()
        assertNotNull(lire("a").rejet)
    }

    @Test
    fun `avec un StrongBox annoncé, la clé du coffre vient du repli`() {
        // A StrongBox-backed key spec is refused here, so the write and read must still work after
        // that refusal.
        shadowOf(hote.activite.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        hote.appeler("ecrire", """{"cle":"a","valeur":"un"}""")
        assertEquals("""{"valeur":"un"}""", lire("a").resultat.toString())
    }
}
