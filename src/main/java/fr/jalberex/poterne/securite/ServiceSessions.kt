/*
 * Runs as a foreground service that keeps a persistent notification with a session count and holds
 * a partial wake lock and a high-performance Wi-Fi lock until the service is destroyed. Callers
 * pass the count as EXTRA_NOMBRE, and every start command rebuilds the notification, while the
 * locks are taken only on the first start and released in onDestroy.
 */
package fr.jalberex.poterne.securite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class ServiceSessions : Service() {

    private var verrou: PowerManager.WakeLock? = null
    private var verrouWifi: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra falls back to 1, giving the singular text.
        val nombre = intent?.getIntExtra(EXTRA_NOMBRE, 1) ?: 1
        val notif = notification(nombre)
        // From API 34 a foreground service type must be given, so special use is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                ID_NOTIF, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(ID_NOTIF, notif)
        }

        // Later start commands skip this and only refresh the notification; without reference
        // counting, one release frees each lock however often it was acquired.
        if (verrou == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            verrou = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "poterne:sessions").apply {
                setReferenceCounted(false)
                acquire()
            }
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            verrouWifi = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "poterne:sessions")
                .apply { setReferenceCounted(false); acquire() }
        }
        // If the system kills the process, the service is not recreated on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Checking isHeld avoids releasing a lock that is no longer held.
        verrou?.let { if (it.isHeld) it.release() }
        verrouWifi?.let { if (it.isHeld) it.release() }
        verrou = null
        verrouWifi = null
        super.onDestroy()
    }

    private fun notification(n: Int): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CANAL, "Sessions ouvertes", NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Garde tes connexions SSH ouvertes quand Poterne est en arrière-plan."
                    setShowBadge(false)
                }
            )
        }
        // Without a launch intent the notification has no tap action.
        val intent = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // n = 3 gives "3 sessions restent connectées", while 0 or a negative value falls to the
        // singular text.
        val texte = if (n > 1) "$n sessions restent connectées" else "1 session reste connectée"
        return Notification.Builder(this, CANAL)
            .setContentTitle("Poterne")
            .setContentText(texte)
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .setContentIntent(intent)
            .build()
    }

    companion object {
        const val CANAL = "poterne_sessions"
        /**
         * Reusing one ID makes each startForeground call replace the same notification.
         */
        const val ID_NOTIF = 4271
        const val EXTRA_NOMBRE = "nombre"
    }
}
