/*
 * Tests the sessions command, which takes a count of open sessions. Hote's laisserAndroidFaire
 * starts or destroys ServiceSessions when the plug-in asks, and etatService reports the
 * notification text and whether the wake and Wi-Fi locks are held.
 */
package fr.jalberex.poterne.securite

import android.content.pm.ServiceInfo
import fr.jalberex.poterne.appareil.Hote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    private val hote = Hote()

    @Test
    fun `sessions lance le service au premier plan et tient les verrous`() {
        assertEquals("{}", hote.appeler("sessions", """{"nombre":2}""").resultat.toString())
        // The service must run in the foreground with the special-use type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, hote.service!!.get().foregroundServiceType)
        assertEquals(
            "notification : 2 sessions restent connectées ; verrou de veille : tenu ; verrou Wi-Fi : tenu",
            hote.etatService(),
        )
        // A second start reaches the same running service and updates its text to the singular
        // form.
        hote.appeler("sessions", """{"nombre":1}""")
        assertEquals(
            "notification : 1 session reste connectée ; verrou de veille : tenu ; verrou Wi-Fi : tenu",
            hote.etatService(),
        )
    }

    @Test
    fun `sessions 0 arrête le service et libère les verrous`() {
        hote.appeler("sessions", """{"nombre":2}""")
        // A count of zero stops the service; Hote destroys it and clears service, so no
        // notification remains.
        hote.appeler("sessions", """{"nombre":0}""")
        assertNull(hote.service)
        assertEquals("aucun service ; verrou de veille : libéré ; verrou Wi-Fi : libéré", hote.etatService())
    }
}
