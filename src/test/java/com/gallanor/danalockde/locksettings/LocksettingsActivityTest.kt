package com.gallanor.danalockde.locksettings

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.PASSWORD
import com.gallanor.danalockde.R
import com.gallanor.danalockde.USER
import com.gallanor.danalockde.freshServer
import com.gallanor.danalockde.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.DanaServerStandIn

/** The settings of a lock, opened from the main screen's settings button. */
@RunWith(RobolectricTestRunner::class)
class LocksettingsActivityTest {
    private lateinit var server: DanaServerStandIn
    private val v3 = "9b:61:86:d5:76:8a"

    @Before
    fun setUp() {
        server = freshServer()
        server.addV3Lock(USER, v3, "Back door", "pelratro", ByteArray(90) { 4 }, ByteArray(16) { 5 })
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        MainActivity.mAllDevices.clear()
        MainActivity.mAllDevices_lastseen.clear()
        LocksettingsActivity.msettings = null
        LocksettingsActivity.mlocktype = ""
    }

    /** Logs in as the user does, then taps the main screen's settings button. */
    private fun settingsScreen(): LocksettingsActivity {
        val start = Intent(Intent.ACTION_MAIN).setClassName("com.gallanor.danalockde", LoginActivity::class.java.name)
        val login = Robolectric.buildActivity(LoginActivity::class.java, start).setup().get()
        login.findViewById<EditText>(R.id.tf_username).setText(USER)
        login.findViewById<EditText>(R.id.tf_password).setText(PASSWORD)
        login.findViewById<Button>(R.id.btn_login).performClick()
        var next: Intent? = null
        waitFor("the main screen") { next = shadowOf(login).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor("the keys") { MainActivity.rVkeys.isNotEmpty() }
        main.findViewById<Button>(R.id.btn_locksettings).performClick()
        return Robolectric.buildActivity(LocksettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The row named name (its label), laid out as on screen. */
    private fun row(settings: Activity, name: String): View {
        val list = settings.findViewById<RecyclerView>(R.id.locksettingsrecyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.row_locksettings_name)?.text?.toString() == name }
    }

    private fun value(settings: Activity, name: String): String =
        row(settings, name).findViewById<TextView>(R.id.row_locksettings_value).text.toString()

    /** Taps the row and opens the screen it starts, as Android would. */
    private fun open(settings: Activity, name: String): Activity {
        row(settings, name).performClick()
        var next: Intent? = null
        waitFor("the next screen") { next = shadowOf(settings).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, next).setup().get()
    }

    private fun back(screen: Activity, id: Int) = screen.findViewById<ImageButton>(id).performClick()

    @Test
    fun renameTheLockOnTheServer() {
        val settings = settingsScreen()
        val lockname = open(settings, settings.getString(R.string.name))
        assertEquals("Back door", lockname.findViewById<EditText>(R.id.locksettings_lockname_value).text.toString())
        lockname.findViewById<EditText>(R.id.locksettings_lockname_value).setText("Garden gate")
        back(lockname, R.id.btn_back_locksettings_lockname)
        back(settings, R.id.btn_back_locksettings)
        waitFor("the settings to close") { settings.isFinishing }
        assertEquals("Garden gate", server.lock(v3)["name"])
    }

    @Test
    fun aRefusedTokenIsRenewedAndTheRenameSent() {
        val settings = settingsScreen()
        val lockname = open(settings, settings.getString(R.string.name))
        lockname.findViewById<EditText>(R.id.locksettings_lockname_value).setText("Garden gate")
        back(lockname, R.id.btn_back_locksettings_lockname)
        server.expireTokens(USER)
        back(settings, R.id.btn_back_locksettings)
        waitFor("the settings to close") { settings.isFinishing }
        assertEquals("Garden gate", server.lock(v3)["name"])
        assertEquals(listOf("PUT /ekey/v2/locks/9b:61:86:d5:76:8a 401", "POST /oauth/v2/user/token 200", "PUT /ekey/v2/locks/9b:61:86:d5:76:8a 200"),
            server.requests().filter { it.startsWith("PUT") || it.startsWith("POST /oauth") }.takeLast(3))
    }

    @Test
    fun deleteALockOutOfRangeFromTheServerOnly() {
        val settings = settingsScreen()
        row(settings, settings.getString(R.string.deletelock)).performClick()
        waitFor("the question") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(settings.getString(R.string.deletelocknotinrange), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the settings to close") { settings.isFinishing }
        assertNull(server.lock(v3))
    }
}
