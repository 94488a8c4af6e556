/*
 * Drives the login and account screens against a DanaServerStandIn that setUp rebuilds for each
 * test with one user holding one V2 lock. Each test builds LoginActivity or CreateAccountActivity,
 * fills the fields and clicks. It then polls with waitFor, because server answers only land once
 * the main looper is idled. Results are read from the next started activity, the "myprefs"
 * preferences, the latest dialog or toast, and the server's own record of requests and passwords.
 * Within one test the preferences persist across launches, which the stored-credentials, SMS and
 * create-account cases rely on.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.DanaServerStandIn

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: DanaServerStandIn
    /**
     * A getter rather than a stored value, so every read fetches the "myprefs" file from the
     * current application, whose package-prefixed keys the assertions check after login.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        server = freshServer()
        // The one key the keys request should return; its alias is what the main screen's first
        // row must show.
        server.addV2Lock(USER, "AA:BB:CC:DD:EE:01", "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
    }

    /**
     * setup() runs the activity through create, start and resume, so anything LoginActivity does
     * on start happens before this returns; with no link, setData(null) leaves the intent without
     * data.
     */
    private fun launch(data: Uri? = null): LoginActivity {
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.gallanor.danalockde", LoginActivity::class.java.name).setData(data)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun logIn(password: String): LoginActivity {
        val login = launch()
        login.findViewById<EditText>(R.id.tf_username).setText(USER)
        login.findViewById<EditText>(R.id.tf_password).setText(password)
        // The click only sends the request; the outcome arrives later, so callers wait with
        // nextStarted or waitFor.
        login.findViewById<Button>(R.id.btn_login).performClick()
        return login
    }

    private fun nextStarted(activity: LoginActivity): Intent {
        var next: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so the loop keeps the
        // first non-null one and no later call sees it again.
        waitFor("the next screen") { next = shadowOf(activity).nextStartedActivity; next != null }
        // Safe to force because waitFor fails the test on timeout instead of returning.
        return next!!
    }

    @Test
    fun logInStoresTheTokenAndOpensTheMainScreenWithTheUsersKeys() {
        val next = nextStarted(logIn(PASSWORD))
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(USER, prefs.getString("com.gallanor.danalockde.userusername", ""))

        // MainActivity is built from the very intent LoginActivity started, so any extras it set
        // reach the screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // rVkeys is static and filled when the keys response arrives; list equality needs exactly
        // this one serial.
        waitFor("the keys") { MainActivity.rVkeys == arrayListOf("AA:BB:CC:DD:EE:01") }
        val list = main.findViewById<RecyclerView>(R.id.rVkeys)
        // Without an explicit measure and layout, Robolectric gives the RecyclerView no child rows
        // to inspect.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals("Front door", list.getChildAt(0).findViewById<TextView>(R.id.lockname).text.toString())
        // The keys answer is also kept in preferences, where the widget and settings can read it
        // without a new request.
        assertTrue(prefs.getString("com.gallanor.danalockde.userkeys", "")!!.isNotEmpty())
        // the stored token is the one the server issued: the keys request was accepted with it
        assertTrue(server.requests().contains("POST /ekey/v2/users/anna%40example.org/keys 200"))
    }

    @Test
    fun aWrongPasswordShowsTheAttentionDialog() {
        val login = logIn("wrong-pass")
        // The refusal comes back from the server, so the dialog appears only after the looper has
        // run its answer.
        waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals(login.getString(R.string.nouserorpassword), dialog.message.toString())
        // The default "" comes back, which means a failed login stored no user name.
        assertEquals("", prefs.getString("com.gallanor.danalockde.userusername", ""))
    }

    @Test
    fun storedCredentialsGoStraightToTheMainScreen() {
        // The first login stores the credentials that the second launch finds.
        nextStarted(logIn(PASSWORD))
        val again = launch()
        // Read at once, with no waiting: on stored credentials the login screen starts
        // MainActivity during setup without a server round trip.
        val next = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Without a link the extra is present as an empty string rather than missing.
        assertEquals("", next.getStringExtra("macFromNfc"))
        assertTrue(again.isFinishing)
    }

    @Test
    fun theSmsLinkLogsIn() {
        // The query is not key=value pairs: it is the user name and password joined by "&%20", the
        // shape the login screen has to accept from the SMS link.
        val link = Uri.parse("pelratro://login/?" + USER + "&%20" + PASSWORD)
        val next = nextStarted(launch(link))
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(USER, prefs.getString("com.gallanor.danalockde.userusername", ""))
    }

    @Test
    fun createAnAccountThenLogInWithIt() {
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.tf_username_createaccount).setText("ben@example.org")
        create.findViewById<EditText>(R.id.tf_password_createaccount).setText("longpass1")
        create.findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).setText("longpass1")
        create.findViewById<Button>(R.id.btn_createaccount).performClick()
        // CreateAccountActivity finishes itself only after the server has accepted the account, so
        // finishing marks success.
        waitFor("the account") { create.isFinishing }
        // The server keeps the password exactly as submitted.
        assertEquals("longpass1", server.passwordOf("ben@example.org"))
        // back on the login screen, its onStart logs the new account in
        val next = nextStarted(launch())
        // Nothing was typed into this LoginActivity, so the user name checked next can only come
        // from what the create screen stored.
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("ben@example.org", prefs.getString("com.gallanor.danalockde.userusername", ""))
    }

    @Test
    fun aTakenNameIsRefused() {
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        // This name already belongs to the user from setUp.
        create.findViewById<EditText>(R.id.tf_username_createaccount).setText(USER)
        create.findViewById<EditText>(R.id.tf_password_createaccount).setText("longpass1")
        create.findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).setText("longpass1")
        create.findViewById<Button>(R.id.btn_createaccount).performClick()
        waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(create.getString(R.string.usernametaken), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString())
        // The original password is unchanged, so the refused request did not overwrite the
        // account.
        assertEquals(PASSWORD, server.passwordOf(USER))
    }

    @Test
    fun resetThePassword() {
        val login = launch()
        // The click opens the dialog at once, so no wait is needed before reading it.
        login.findViewById<Button>(R.id.btn_passwordreset).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog's custom view is the single EditText for the user name.
        val input = shadowOf(dialog).view as EditText
        input.setText(USER)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmation toast follows the server's answer, hence the wait.
        waitFor("the reset") { ShadowToast.getTextOfLatestToast() == login.getString(R.string.resetpassword_ok) }
        assertTrue(server.passwordResetRequested(USER))
    }
}
