/*
 * Checks two ways the server reaches the user. A push message handed to MyFirebaseMessagingService
 * must become a notification on the news channel. Advertisements stored on DanaServerStandIn for
 * the user must appear as rows on the notifications screen, and answering one must reach the
 * server. setUp gives one user a V2 lock, so logInWithKeys can reach the main screen.
 */
package com.gallanor.danalockde

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.notifications.notifications
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.DanaServerStandIn

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private lateinit var server: DanaServerStandIn

    @Before
    fun setUp() {
        server = freshServer()
        server.addV2Lock(USER, "AA:BB:CC:DD:EE:01", "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
    }

    @Test
    fun thePushMessageBecomesANotification() {
        val app = RuntimeEnvironment.getApplication()
        // The extras carry the message in the notification form the Firebase library reads, with
        // its text under gcm.notification.body.
        val message = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "m-1").putExtra("gcm.n.e", "1").putExtra("gcm.notification.body", "Ben unlocked Front door")
        // handleIntent is called directly, since no push transport delivers the message here.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().get().handleIntent(message)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor("the notification") { manager.allNotifications.isNotEmpty() }
        // single fails unless exactly one notification was posted.
        val shown = manager.allNotifications.single()
        // The push body is shown as the notification's title.
        assertEquals("Ben unlocked Front door", shadowOf(shown).contentTitle.toString())
        assertEquals("com.gallanor.danalockde.news", shown.channelId)
    }

    @Test
    fun theNotificationsScreenListsTheServersAdvertisementsAndAnswersOne() {
        // An invitation with ok and cancel answers; the row is expected to show "'ss" reduced to
        // "'s" with the accept-invite text appended.
        server.addAdvertisement(USER, "adv-1", "Ben'ss Garden gate is shared with you.", "inviteshadow", "ok", "cancel")
        // A news item with no answers, which the second row shows without an ok button.
        server.addAdvertisement(USER, "adv-2", "New firmware for your locks.", "news")
        val main = logInWithKeys()
        main.findViewById<Button>(R.id.btn_notifications).performClick()
        val screen = Robolectric.buildActivity(notifications::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.notifications_recyclerView)
        // Rows appear only after the server's list arrives.
        waitFor("the advertisements") { list.adapter?.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.getChildAt(0)
        assertEquals("Ben's Garden gate is shared with you. " + screen.getString(R.string.acceptinvite),
            row.findViewById<TextView>(R.id.row_notifications_body).text.toString())
        // Alpha 0 hides the ok button on the news row.
        assertEquals(0f, list.getChildAt(1).findViewById<ImageView>(R.id.row_notifications_btn_ok).alpha)

        row.findViewById<ImageView>(R.id.row_notifications_btn_ok).performClick()
        // After the answer, the invitation is removed from the list, leaving one row.
        waitFor("the answer") { server.answerTo("adv-1") != null && list.adapter?.itemCount == 1 }
        assertEquals(mapOf("ok" to "ok"), server.answerTo("adv-1"))
    }
}
