/*
 * Shows each Firebase push message that carries a notification body as a local notification,
 * titled with that body text. Messages without a notification body post nothing. The notification
 * is built the same way as in the geofence receiver, with the lock icon and, from API 26, the
 * "com.gallanor.danalockde.news" channel.
 */
package com.gallanor.danalockde

import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.data.size


        if (remoteMessage.notification != null) {
            if (remoteMessage.notification?.body != null) {

                // Only the notification body is shown; the title and the data map are not used.
                sendnotification(remoteMessage.notification!!.body!!, this)
            }
        }
    }

    fun sendnotification(msg: String, context: Context?) {

        // The id is based on seconds, so messages arriving within the same second replace each
        // other.
        val notificationId = (System.currentTimeMillis() / 1000).toInt()
        val currentTime: String = java.text.SimpleDateFormat("HH:mm:ss").format(java.util.Date())

        val notification: android.app.Notification.Builder


        // Below API 26 the sound is set here. From 26 the channel "com.gallanor.danalockde.news"
        // controls it.
        notification = if (Build.VERSION.SDK_INT < 26) {
            val defaultSound: Uri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            android.app.Notification.Builder(context)
                .setContentTitle(msg)
                .setSmallIcon(R.drawable.icon_lock)
                .setSound(defaultSound)
        } else {

            android.app.Notification.Builder(context, "com.gallanor.danalockde.news")
                .setContentTitle(msg)
                .setSmallIcon(R.drawable.icon_lock)
                .setChannelId("com.gallanor.danalockde.news")
        }

        // Below API 26 the manager comes from the given context; from 26 the shared one in
        // SoularCustomClass2 is used, and nothing is posted when it is null.
        val notificationManager =
            if (Build.VERSION.SDK_INT < 26) {
                context
                    ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            } else {
                SoularCustomClass2.notificationManager
            }

        notificationManager?.notify(notificationId, notification.build())

    }

}
