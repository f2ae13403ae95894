/*
 * Keeps the live broadcast in the foreground with an ongoing "you are live" notification for as
 * long as it runs. Other code starts and stops it through the companion helpers. The
 * notification's stop button sends an intent back to this same service, which stops the engine and
 * then the service itself.
 */
package com.tallevex.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * LiveService — service de PREMIER PLAN pour le direct.
 *
 * Il affiche la notification « Direct en cours » tant que le direct tourne.
 */
class LiveService : Service() {

    companion object {
        private const val CANAL = "direct"
        private const val ID = 4107
        private const val ACTION_ARRETER = "com.tallevex.live.ARRETER"

        /**
         * Uses startForegroundService, so onStartCommand must then reach startForeground promptly,
         * as the Android platform requires.
         */
        fun demarrer(c: Context) {
            c.startForegroundService(Intent(c, LiveService::class.java))
        }
        fun arreter(c: Context) {
            c.stopService(Intent(c, LiveService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Bouton « Arrêter le direct » de la notification : on arrête le direct.
        if (intent?.action == ACTION_ARRETER) {
            // The stop action ends the broadcast in the engine before stopping the service, and
            // returns without building a notification.
            Moteur.obtenir(this).arreter("Direct arrêté depuis la notification.")
            stopSelf()
            return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Direct en cours", NotificationManager.IMPORTANCE_LOW)
        )
        // Retour à l'appli si on touche la notification.
        val ouvrir = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Request code 1 keeps this PendingIntent separate from the open-app one, which uses 0.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, LiveService::class.java).setAction(ACTION_ARRETER),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif = Notification.Builder(this, CANAL)
            .setContentTitle("THOR Live — vous êtes en direct")
            .setContentText("Touchez pour revenir à l'application.")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .setContentIntent(ouvrir)
            .addAction(Notification.Action.Builder(null, "Arrêter le direct", stop).build())
            .build()

        // From Android Q the camera and microphone types are declared together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Caméra + micro.
            startForeground(
                ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(ID, notif)
        }
        // The system does not recreate the service if it is killed; the broadcast must be
        // restarted from the app.
        return START_NOT_STICKY
    }

    override fun onBind(i: Intent?): IBinder? = null
}
