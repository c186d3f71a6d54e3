/*
 * Keeps a foreground service running that does nothing but post a persistent, low-importance
 * notification. It plays no audio and returns no binder, so it is controlled only by start and
 * stop intents, which MainActivity sends. Each start request builds the notification through
 * createNotification and promotes the service with startForeground. On Android O and later, the
 * notification channel is registered first, because the notification is tied to that channel.
 * Tapping the notification brings MainActivity back to the front.
 */
package com.welrimex.wilsoft

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class AudioService : Service() {

    /**
     * This runs on every start request. Each call rebuilds the notification and reuses the same
     * ID, so the notification is replaced instead of duplicated. START_STICKY lets the system
     * recreate the service after killing it, with a null intent, which is fine because the intent
     * is never read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Crea una notificación persistente
        val notification = createNotification()
        // The system expects this call shortly after ContextCompat.startForegroundService in
        // MainActivity; if it does not come, the app is stopped with an error.
        startForeground(NOTIFICATION_ID, notification)

        return START_STICKY
    }

    /**
     * Binding is not supported; clients can only start and stop the service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Builds the ongoing notification whose tap opens MainActivity.
     */
    private fun createNotification(): Notification {
        // Channels exist only from API 26. Creating a channel that already exists changes nothing,
        // so repeated start requests are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Audio Service", NotificationManager.IMPORTANCE_LOW)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        // These flags bring an existing MainActivity to the top instead of stacking a new instance
        // on it.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Targets of API 31 and later must declare mutability, so FLAG_IMMUTABLE is added there;
        // older versions get only FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(this,
            0, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Red Sendero Cristiano")
            .setContentText("Desarrollado por Ejemplo Software")
            .setSmallIcon(R.mipmap.ic_welrimex)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "audio_service_channel"
        /**
         * This must not be zero, because startForeground rejects an ID of 0.
         */
        const val NOTIFICATION_ID = 1
    }
}
