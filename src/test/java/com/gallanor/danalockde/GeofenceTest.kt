/*
 * Drives the app's auto-unlock flow end to end under Robolectric. A lock registered on
 * DanaServerStandIn is seen by the main screen, auto-unlock is switched on in its settings, and
 * GeofencingStandIn, installed as a shadow, records the fences and plays entry and exit.
 * Robolectric only records service starts, so started() waits for each start and the test then
 * builds and runs that service itself. The path runs from the entry through
 * LocationTrackingService and a simulated location to the unlock on StandInLock and its log on the
 * server. The helpers must run in order: switchAutoUnlockOn, a wait for the fence, then
 * enterTheGeofence.
 */
package com.gallanor.danalockde

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Switch
import com.gallanor.danalockde.appsettings.AppsettingsActivity
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockActivity
import lock.StandInLock
import org.junit.Assert.assertEquals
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
import play.GeofencingStandIn
import server.DanaServerStandIn
import java.time.Duration

/**
 * JUnit builds a new instance per test, so reassigning lock or frontLock does not carry over;
 * static app state does, and setUp resets it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeofencingStandIn::class])
class GeofenceTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by the V3 test before switchAutoUnlockOn; every helper and wait reads it, so the
     * change must come first.
     */
    private var lock = "AA:BB:CC:DD:EE:01"
    /**
     * Used as the last known position, the entry point and the simulated location; the first test
     * expects the fence centred on its latitude.
     */
    private val atTheDoor = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.40 }
    private lateinit var server: DanaServerStandIn
    private lateinit var frontLock: StandInLock
    /**
     * Null until enterTheGeofence runs the tracking service; tearDown destroys it only when set.
     */
    private var tracker: ServiceController<LocationTrackingService>? = null

    @Before
    fun setUp() {
        server = freshServer()
        // Registered for USER before any login, so the keys the main screen fetches include this
        // lock.
        server.addV2Lock(USER, lock, "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bindBleService()
        MainActivity.mAllDevices.clear()   // the main screen's maps are static: nothing seen yet
        MainActivity.mAllDevices_lastseen.clear()
        // Built from the server's record at the same address; later waits read its isLocked state.
        frontLock = StandInLock.v2(server.lock(lock))
        SoularCustomClass2.lastTimeProviderChanged = null   // a fresh start of the app
        // A static flag, cleared so no test starts with the BLE link marked busy by an earlier
        // one.
        SoularCustomClass2.bluetoothLeEkeyService_busy = false
        // Granted before any screen or receiver checks them; the permission test denies them later
        // to take the other path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, atTheDoor)
    }

    @After
    fun tearDown() {
        tracker?.destroy()   // Robolectric doesn't end a service that stops itself; its receivers would outlive the test
    }

    /** The intent that last started the service (Robolectric records starts; the test then runs the service). */
    private fun started(service: Class<*>): Intent {
        // Polled until a recorded start for exactly this class appears; lastOrNull takes the
        // newest of several.
        var found: Intent? = null
        waitFor(service.simpleName) { found = shadowOf(app).allStartedServices.lastOrNull { it.component?.className == service.name }; found != null }
        // Clears every recorded start, not only this class's, so a later call cannot return this
        // intent again; other classes' earlier starts are dropped too.
        shadowOf(app).clearStartedServices()
        // Non-null here, because the wait condition holds only once found is set.
        return found!!
    }

    /**
     * The main screen has seen the lock; at the door, the user opens its settings, then auto-unlock,
     * and switches it on (or only tap-to-unlock) with a 150 m radius; leaving has the geofences set.
     */
    private fun switchAutoUnlockOn(tapToUnlock: Boolean = false): MainActivity {
        val main = logInWithKeys().also { frontLock.advertise() }
        // Settings are read from the lock, so the main screen must have heard it first.
        waitFor("the lock seen") { MainActivity.mAllDevices_lastseen.containsKey(lock) }
        MainActivity.rVkeys_selected = MainActivity.rVkeys.indexOf(lock)   // scrolled into view
        // setup runs create, start and resume on the auto-unlock screen that the settings row
        // opened.
        val settings = Robolectric.buildActivity(LocksettingsAutounlockActivity::class.java, openLockSettingsRow(main, app.getString(R.string.autounlock))).setup()
        settings.get().findViewById<Switch>(R.id.switch_autounlock_active).performClick()
        if (tapToUnlock) settings.get().findViewById<Switch>(R.id.switch_autounlock_ttu).performClick()
        // The first test expects progress 1 to give a fence of radius 150.
        settings.get().findViewById<SeekBar>(R.id.seekbar_autounlock_radius).progress = 1
        settings.get().findViewById<ImageButton>(R.id.btn_back_autounlock).performClick()
        // Robolectric does not run the lifecycle when an activity finishes, so the test pauses,
        // stops and destroys it itself.
        settings.pause().stop().destroy()
        // Leaving the screen leads to a ResetGeofences start; the test runs it with flags 0 and
        // start id 1.
        Robolectric.buildService(ResetGeofences::class.java, started(ResetGeofences::class.java)).create().startCommand(0, 1)
        return main
    }

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private fun notificationTitles() = notifications.allNotifications.map { shadowOf(it).contentTitle.toString() }
    /**
     * The string template turns missing text into "null" instead of failing.
     */
    private fun notificationTexts() = notifications.allNotifications.map { "${shadowOf(it).contentText}" }
    /**
     * Built around "Front door", the name both lock registrations use.
     */
    private val unlocked get() = app.getString(R.string.autounlocksuccess1) + " Front door " + app.getString(R.string.autounlocksuccess2)

    /** Play services reports the entry; Android runs the service GeofenceReceiver starts; the phone's location arrives. */
    private fun enterTheGeofence() {
        // The entry leads to a LocationTrackingService start, which the next line awaits.
        GeofencingStandIn.enter(lock, atTheDoor)
        val tracking = started(LocationTrackingService::class.java)
        assertEquals(lock, tracking.getStringExtra("lock"))
        assertTrue(notificationTitles().contains(app.getString(R.string.entergeofence) + " Front door"))
        // Kept in tracker so tearDown can destroy it.
        tracker = Robolectric.buildService(LocationTrackingService::class.java, tracking).create().startCommand(0, 1)
        // Sent after startCommand, so it reaches any listener the service registered while
        // starting.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(atTheDoor)
    }

    @Test
    fun enteringTheGeofenceStartsTheTrackingWhichUnlocksAndLeavingStopsIt() {
        switchAutoUnlockOn()
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        val fence = GeofencingStandIn.fences()[lock]!!
        assertEquals(52.52, fence.latitude, 1e-9)
        assertEquals(150f, fence.radius)
        // Waits for OreoGeofenceService to be asked to start; it is never run, and the call clears
        // the record before the entry.
        started(OreoGeofenceService::class.java)

        enterTheGeofence()
        // Both must hold: the device reports unlocked and the success notification names the lock.
        waitFor("the unlock") { !frontLock.isLocked && notificationTexts().contains(unlocked) }
        // The server log is awaited on its own after the unlock.
        waitFor("the log") { server.activitiesOf(lock).isNotEmpty() && server.pushList().isNotEmpty() }
        assertEquals(mapOf("eventid" to 3L), server.activitiesOf(lock)[0]["entry"])
        assertEquals("UNLOCK", server.pushList()[0]["event"])

        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LocationTrackingService::class.java) }
        // The activity manager lists LocationTrackingService as running before the exit is
        // reported.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        GeofencingStandIn.exit(lock, atTheDoor)
        waitFor("the stop") { shadowOf(app).nextStoppedService?.component?.className == LocationTrackingService::class.java.name }
    }

    @Test
    fun aTapToUnlockLockGetsANotificationWhoseActionUnlocksIt() {
        switchAutoUnlockOn(tapToUnlock = true)
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        enterTheGeofence()
        waitFor("the question") { notifications.getNotification(99) != null }
        // Nothing unlocks before the user answers.
        assertTrue(frontLock.isLocked)
        val ask = notifications.getNotification(99)
        assertEquals(app.getString(R.string.yesunlock), ask.actions[0].title.toString())
        // Sending the action's PendingIntent does what a tap on the action would.
        ask.actions[0].actionIntent.send()
        waitFor("the unlock") { !frontLock.isLocked && notificationTexts().contains(unlocked) }
        // The question is cancelled once the lock has opened.
        assertEquals(null, notifications.getNotification(99))
    }

    @Test
    fun tapToUnlockOpensAV3Lock() {
        lock = "42:52:49:44:00:03"   // the front door is a V3 lock
        // Registered before login, so the V3 lock is among the fetched keys; setUp's V2 lock stays
        // on the server under its own address.
        server.addV3Lock(USER, lock, "Front door", "pelratro", ByteArray(90) { 4 }, ByteArray(16) { 5 })
        frontLock = StandInLock.v3(server.lock(lock), "C0:DE:00:00:00:03")
        switchAutoUnlockOn(tapToUnlock = true)
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        enterTheGeofence()
        waitFor("the question") { notifications.getNotification(99) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))   // the user reads it; the question's link ends
        notifications.getNotification(99).actions[0].actionIntent.send()
        waitFor("the unlock") { !frontLock.isLocked && notificationTexts().contains(unlocked) }
    }

    @Test
    fun bootAndALocationProviderChangeSetTheGeofencesAgain() {
        switchAutoUnlockOn()
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        started(OreoGeofenceService::class.java)

        GeofencingStandIn.reset()   // Play services forgets the geofences when the phone restarts
        // The boot broadcast alone must set the fences again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("the geofence after boot") { GeofencingStandIn.fences().containsKey(lock) }
        // The radius chosen before the restart is kept.
        assertEquals(150f, GeofencingStandIn.fences()[lock]!!.radius)
        started(OreoGeofenceService::class.java)

        GeofencingStandIn.reset()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Turning GPS off and then on gives the provider change; setUp cleared
        // lastTimeProviderChanged.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        waitFor("the geofence after the provider change") { GeofencingStandIn.fences().containsKey(lock) }
    }

    @Test
    fun withoutTheLocationPermissionNoGeofenceIsSetAndTheDebugModeSaysWhy() {
        val main = switchAutoUnlockOn()
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        // Switches on the debug mode through the app settings, which the test expects the message
        // at the end to come from.
        main.findViewById<Button>(R.id.btn_appsettings_main).performClick()
        Robolectric.buildActivity(AppsettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            .findViewById<Switch>(R.id.debugOn_active_switch).performClick()
        // Cleared after the first setting, so the empty map at the end shows the boot set none.
        GeofencingStandIn.reset()
        // Denied before the boot broadcast, so the boot path runs without them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("the message") { notificationTexts().contains(app.getString(R.string.reboot_noau_nopermission)) }
        assertTrue(GeofencingStandIn.fences().isEmpty())
    }
}
