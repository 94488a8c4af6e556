package com.gallanor.danalockde

import android.content.ComponentName
import android.os.Looper
import com.prirevel.BluetoothLeEkeyService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.DanaServerStandIn

/** The server stand-in, fresh for each test, with one user. */
fun freshServer(): DanaServerStandIn {
    val server = DanaServerStandIn.start()
    server.reset()
    server.addUser(USER, PASSWORD)
    return server
}

/** The stand-in answers no call while the caller holds this (its state, guarded by synchronized). */
val serverBusy get() = System.getProperties()["server.DanaServerStandIn.state"]!!

const val USER = "anna@example.org"
const val PASSWORD = "secret-77"

/** Runs the main looper until the condition holds: server answers arrive on OkHttp's threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * Robolectric binds only services a test names, so the Application's bind at start got no
 * binder: name the real BluetoothLeEkeyService, then let the Application bind it again as it does
 * at start (SoularCustomClass2.bleService is set once the main looper runs).
 */
fun bindBleService() {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(BluetoothLeEkeyService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeEkeyService::class.java), service.onBind(null))
    app.onCreate()
}
