/*
 * Tests the home-screen widget from setup to use. A logged-in main screen sees both locks, and
 * LocksettingsWidget adds each to a widget created through Robolectric's AppWidgetManager shadow.
 * Taps on the widget's buttons start WidgetService, which the test creates and runs by hand. The
 * gate lock is paired with a bridge whose radio callback turns it, so a remote unlock through the
 * server changes it just as Bluetooth would. Results come from the widget's drawn view, the lock
 * objects, the server's logs and WidgetService's notifications. tearDown destroys the one service
 * controller all taps share.
 */
package com.gallanor.danalockde

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.gallanor.danalockde.locksettings.LocksettingsDanabridgeActivity
import com.gallanor.danalockde.locksettings.LocksettingsWidget
import lock.StandInLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo
import server.DanaServerStandIn
import widget.WidgetHostStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHostStandIn::class])
class WidgetTest {
    /**
     * Getter so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val front = "AA:BB:CC:DD:EE:02"          // V2
    private val gate = "9b:61:86:d5:76:8a"           // V3, paired with a bridge
    private lateinit var server: DanaServerStandIn
    private lateinit var frontLock: StandInLock
    private lateinit var gateLock: StandInLock
    /**
     * The widget id set by widgetWithBothLocks; 0 until then.
     */
    private var widget = 0
    /**
     * Created on the first tap and reused by later ones, so every start command goes to the same
     * service instance.
     */
    private var service: ServiceController<WidgetService>? = null

    @Before
    fun setUp() {
        server = freshServer()
        server.addV2Lock(USER, front, "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        server.addV3Lock(USER, gate, "Garden gate", "pelratro", ByteArray(90) { 4 }, ByteArray(16) { 5 })
        // The gate gets a bridge, which is what lets it be opened remotely with Bluetooth off.
        server.pairWithBridge(gate, "B7:B7:B7:B7:B7:B7")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bindBleService()
        MainActivity.mAllDevices.clear()   // the main screen's maps are static: nothing seen yet
        MainActivity.mAllDevices_lastseen.clear()
        frontLock = StandInLock.v2(server.lock(front))
        gateLock = StandInLock.v3(server.lock(gate), "C0:DE:00:00:00:03")
        // The bridge turns the gate by the requested operation and returns null, meaning success;
        // theBridgesFailedPollIsShown replaces this with a callback returning an error text.
        server.setBridgeRadio { serial, operation -> if (serial == gate) gateLock.setLocked(operation == "lock"); null }
        SoularCustomClass2.widgetwasrunningafterreboot = false   // a fresh start of the phone
        SoularCustomClass2.bluetoothLeEkeyService_busy = false
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true)   // as the home screen, a full update draws the layout anew
    }

    @After
    fun tearDown() {
        service?.destroy()   // Robolectric doesn't end a service that stops itself; its receivers would outlive the test
    }

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private fun notificationTexts() = notifications.allNotifications.map { "${shadowOf(it).contentText}" }
    private fun widgetView() = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
    private fun widgetText(id: Int) = widgetView().findViewById<TextView>(id).text.toString()

    /** Logged in, the main screen has seen both locks; the user puts them on the home screen's widget, front door first (then does [more] there). */
    private fun widgetWithBothLocks(more: (MainActivity) -> Unit = {}) {
        val main = logInWithKeys()
        frontLock.advertise(); gateLock.advertise()
        // Both serials must be in the last-seen map before the widget settings can add them.
        waitFor("both locks seen") { MainActivity.mAllDevices_lastseen.size == 2 }
        // createWidget returns the new widget's id, which widgetView uses to fetch its drawn view.
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PelratroAppWidget::class.java, R.layout.pelratro_app_widget)
        for ((serial, add) in listOf(front to R.id.btn_widget_add1, gate to R.id.btn_widget_add2)) {
            // indexOf yields -1 for a serial not in the list.
            MainActivity.rVkeys_selected = MainActivity.rVkeys.indexOf(serial)   // scrolled into view
            val settings = Robolectric.buildActivity(LocksettingsWidget::class.java, openLockSettingsRow(main, app.getString(R.string.widget))).setup().get()
            // Slot 1 gets the front door and slot 2 the gate, which the button ids in the tests
            // depend on.
            settings.findViewById<Button>(add).performClick()
        }
        more(main)
        // Finishing the main screen and idling lets the widget run without the app's screen open.
        main.finish()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A tap on one of the widget's buttons: the widget starts WidgetService, which Android then runs. */
    private fun tap(button: Int) {
        // Cleared so the search below finds only the start caused by this tap.
        shadowOf(app).clearStartedServices()
        widgetView().findViewById<Button>(button).performClick()
        var start: Intent? = null
        // The widget starts the service through a PendingIntent, so the intent shows up only after
        // the looper runs.
        waitFor("the widget service") { start = shadowOf(app).allStartedServices.lastOrNull { it.component?.className == WidgetService::class.java.name }; start != null }
        // The first tap builds and creates the service; each tap then delivers its own intent with
        // startId 1.
        service = (service ?: Robolectric.buildService(WidgetService::class.java, start).create()).withIntent(start).startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))   // the first run after a restart scans for 10 s
    }

    @Test
    fun theWidgetShowsItsLocksAndUnlocksAndLocksOneOverBluetooth() {
        widgetWithBothLocks()
        assertEquals("Front door", widgetText(R.id.txt_lockname1))
        assertEquals("Garden gate", widgetText(R.id.txt_lockname2))

        tap(R.id.btn_widget_unlock1)
        // Both the lock and the widget's status text must reflect the unlock.
        waitFor("the unlock") { !frontLock.isLocked && widgetText(R.id.widget_loading) == app.getString(R.string.widgetunlocked) }
        Thread.sleep(1000)   // a moment later: WidgetService tells the widget by a PendingIntent per second
        tap(R.id.btn_widget_lock1)
        waitFor("the lock") { frontLock.isLocked && widgetText(R.id.widget_loading) == app.getString(R.string.widgetlocked) }
        assertEquals("Front door", widgetText(R.id.txt_lockname1))   // the taps' updates keep the names
        waitFor("the log") { server.activitiesOf(front).size == 2 && server.pushList().size == 2 }
        // The log lists the unlock before the lock, with eventid 2 for unlock and 1 for lock.
        assertEquals(listOf(mapOf("eventid" to 2L), mapOf("eventid" to 1L)), server.activitiesOf(front).map { it["entry"] })
        assertEquals(listOf("UNLOCK", "LOCK"), server.pushList().map { it["event"] })
    }

    /** Bluetooth off: the gate, paired with a bridge, asks to be opened through it. */
    private fun confirmationForTheGateWithBluetoothOff(): android.app.Notification {
        widgetWithBothLocks()
        // Bluetooth is turned off only after the widget has been set up, so the setup itself still
        // used it.
        BluetoothAdapter.getDefaultAdapter().disable()
        tap(R.id.btn_widget_unlock2)
        // Id 99 is the notification asking to confirm the remote unlock.
        waitFor("the confirmation") { notifications.getNotification(99) != null }
        return notifications.getNotification(99)
    }

    @Test
    fun aSharedLockIsUnlockedThroughTheBridgeAfterTheConfirmation() {
        val confirm = confirmationForTheGateWithBluetoothOff()
        assertEquals(app.getString(R.string.yesremoteunlock), confirm.actions[0].title.toString())
        // Sending the action's PendingIntent is the user's confirming tap.
        confirm.actions[0].actionIntent.send()
        // The result notification is titled with the lock's alias.
        waitFor("the bridge's answer") { notifications.allNotifications.any { shadowOf(it).contentTitle == "Garden gate" } }
        assertFalse(gateLock.isLocked)
        // Exactly one bridge job was run, and it succeeded.
        assertEquals(listOf("Succeeded"), server.bridgeJobList().map { it["status"] })
        // The text begins with the operation and carries the job's reply, which includes
        // Succeeded.
        assertTrue(notificationTexts().any { it.startsWith("unlock {") && it.contains("Succeeded") })
        // The confirmation is removed once the answer is shown.
        assertEquals(null, notifications.getNotification(99))
    }

    @Test
    fun theBridgeSwitchesOpenASharedLockThroughTheBridgeWithoutTheQuestionOnThatWifi() {
        // The phone reports a Wi-Fi network before the switches are set, so they apply to this
        // network.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        // The block runs while the main screen is still open, before widgetWithBothLocks finishes
        // it.
        widgetWithBothLocks { main ->
            MainActivity.rVkeys_selected = MainActivity.rVkeys.indexOf(gate)
            val bridge = Robolectric.buildActivity(LocksettingsDanabridgeActivity::class.java, openLockSettingsRow(main, app.getString(R.string.danabridge))).setup().get()
            bridge.findViewById<Switch>(R.id.switch_danabridge_preferbridge).performClick()
            bridge.findViewById<Switch>(R.id.switch_danabridge_withoutconfirm).performClick()
        }
        tap(R.id.btn_widget_unlock2)
        // Bluetooth stays on, yet the unlock goes through the bridge because the switches prefer
        // it.
        waitFor("the bridge's unlock") { !gateLock.isLocked && server.bridgeJobList().map { it["status"] } == listOf("Succeeded") }
        // No confirmation was asked on this network.
        assertEquals(null, notifications.getNotification(99))
    }

    @Test
    fun theBridgesFailedPollIsShown() {
        // A non-null answer from the radio makes the bridge job fail and leaves the gate as it
        // was.
        server.setBridgeRadio { _, _ -> "lock out of reach" }
        confirmationForTheGateWithBluetoothOff().actions[0].actionIntent.send()
        waitFor("the bridge's answer") { notifications.allNotifications.any { shadowOf(it).contentTitle == "Garden gate" } }
        // The notification text contains the job's raw JSON with the failed status.
        assertTrue(notificationTexts().any { it.contains("\"status\":\"Failed\"") })
        assertTrue(gateLock.isLocked)
    }

    @Test
    fun withBluetoothOffOrTheLinkBusyTheWidgetOnlyReports() {
        widgetWithBothLocks()
        BluetoothAdapter.getDefaultAdapter().disable()
        tap(R.id.btn_widget_unlock1)
        // With Bluetooth off, the V2 lock, which has no bridge, only gets a report whose text
        // starts this way.
        waitFor("the report") { notificationTexts().any { it.startsWith("mBluetoothAdapter == null") } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Five more seconds of looper time let the service stop itself.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)   // no connection was tried, so the service ends

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // With the flag set, WidgetService reports and does not touch the lock.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true   // another job holds the link
        tap(R.id.btn_widget_unlock1)
        waitFor("the report") { notificationTexts().any { it.startsWith(app.getString(R.string.connectservicebusy)) } }
        // The busy link left the lock locked.
        assertTrue(frontLock.isLocked)
    }
}
