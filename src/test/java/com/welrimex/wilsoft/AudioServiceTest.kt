/*
 * Checks that the app's audio service, once started, runs in the foreground with its notification.
 * The test launches the activity so that the activity sends the start request, then builds the
 * service from that request. It then checks the service's start result and its binding, the
 * notification channel, the notification's content and the intent that tapping the notification
 * opens.
 */
package com.welrimex.wilsoft

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {

    @Test
    fun startedServiceKeepsItsNotificationInTheForeground() {
        Launch.launch()
        val app = RuntimeEnvironment.getApplication()
        // Takes the intent that the launch passed to startService, so the service is built exactly
        // as the app starts it.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AudioService::class.java, intent).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
        assertNull(service.onBind(intent))

        // The shadow records the last notification handed to startForeground; the asserts below
        // read it.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(AudioService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("audio_service_channel", notification.channelId)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must also be registered with the notification manager; the channel id on the
        // notification alone is not enough.
        assertNotNull(manager.getNotificationChannel("audio_service_channel"))
        assertEquals("Red Sendero Cristiano", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Desarrollado por Ejemplo Software", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_welrimex, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // An exact match, so any added flag fails the test, not just a missing one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.flags)
    }
}
