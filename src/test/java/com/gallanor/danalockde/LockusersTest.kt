/*
 * Robolectric tests that drive the lock users screens against a local server object. Each test
 * seeds the server in setUp or in its own body, logs in through openLockUsers, taps controls, and
 * then checks both the rows the user would read and what the server stored. A screen is opened by
 * catching the Intent the previous screen started and building that activity by hand. visit also
 * runs the caller's stop and restart steps, so the caller's reload on return is exercised. Answers
 * arrive on other threads, so every check waits through waitFor, and settle lets the last requests
 * finish before the next test starts.
 */
package com.gallanor.danalockde

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.lockusers.LockusersAccesslevelActivity
import com.gallanor.danalockde.lockusers.LockusersActivity
import com.gallanor.danalockde.lockusers.LockusersAdminsindomainActivity
import com.gallanor.danalockde.lockusers.LockusersEdituserActivity
import com.gallanor.danalockde.lockusers.LockusersGroupsindomainActivity
import com.gallanor.danalockde.lockusers.LockusersGuestsindomainActivity
import com.gallanor.danalockde.lockusers.LockusersInviteActivity
import com.gallanor.danalockde.lockusers.LockusersInviteAirbnbActivity
import com.gallanor.danalockde.lockusers.LockusersKeyIntervalActivity
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.DanaServerStandIn

private const val LOCK = "AA:BB:CC:DD:EE:01"
/**
 * A domain user with role "U", created in setUp for every test; each test links it to the lock
 * only when it needs to.
 */
private const val GUEST = "gus@example.org"

/** Lock users, from the main screen's control: list, invite, edit and revoke users and groups; airbnb guests. */
@RunWith(RobolectricTestRunner::class)
class LockusersTest {
    /**
     * Rebuilt by freshServer before each test, so no link, group or token carries over from one
     * test to the next.
     */
    private lateinit var server: DanaServerStandIn

    @Before
    fun setUp() {
        server = freshServer()
        // Every test starts with one lock named "Front door", owned by USER; the header assertion
        // reads this name.
        server.addV2Lock(USER, LOCK, "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        server.addDomainUser(USER, GUEST, "guestpass1", "U")
        MainActivity.rVkeys.clear()   // a fresh process: no keys until the main screen has fetched them
        MainActivity.mKeys.clear()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)   // else the main screen asks to turn it on
    }

    /** Lets the screens' last calls finish here, so that no answer lands in the next test. */
    @After
    fun settle() {
        var seen = -1
        // Returns only when two polls about 300 ms apart see the same request count. With counts
        // 5, 7, 7, the first poll fails because seen is -1, the second fails because 7 differs
        // from 5, and the third succeeds. The sleep also runs after the last poll.
        waitFor("the last calls") { val n = server.requests().size; (n == seen).also { seen = n; Thread.sleep(300) } }
    }

    /** Logs in as LoginActivityTest does, waits for the main screen's keys and taps its lock users control. */
    private fun openLockUsers(user: String = USER, password: String = PASSWORD): ActivityController<LockusersActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java, logInToMainScreen(user, password)).setup().get()
        // The control acts on the main screen's keys, so it is tapped only once LOCK is among
        // them.
        waitFor("the keys") { MainActivity.rVkeys.contains(LOCK) }
        main.findViewById<View>(R.id.btn_lockusers_main).performClick()
        // The lock users screen is built from the Intent the main screen started, so it receives
        // whatever extras the main screen put there.
        return Robolectric.buildActivity(LockusersActivity::class.java, next(main)).setup()
    }

    private fun next(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the Intent it returns, so each call to next takes a
        // different started screen.
        waitFor("the next screen") { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Taps control, opens the screen it starts, runs block there, then returns (onRestart, onStart). */
    private fun <T : Activity> ActivityController<*>.visit(control: View, screen: Class<T>, block: (ActivityController<T>) -> Unit) {
        control.performClick()
        val intent = next(get())
        // Fails at once if the control starts a different screen than the one expected.
        assertEquals(screen.name, intent.component!!.className)
        // The caller is paused and stopped before the new screen is set up. After the new screen
        // is destroyed, the caller is restarted and resumed, so its onRestart and onStart reload
        // code runs as it would when the user comes back.
        pause().stop()
        val controller = Robolectric.buildActivity(screen, intent).setup()
        block(controller)
        controller.pause().stop().destroy()
        restart().resume()
    }

    private fun <T : Activity> ActivityController<*>.visit(control: Int, screen: Class<T>, block: (ActivityController<T>) -> Unit) =
        visit(get().findViewById<View>(control), screen, block)

    private fun ActivityController<*>.click(id: Int) = get().findViewById<View>(id).performClick()

    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    /** A list's rows as the user reads them, "text | text". */
    private fun rows(list: RecyclerView): List<String> {
        // measure(0, 0) passes an unspecified spec, and layout gives a 1000 by 3000 box, so the
        // RecyclerView creates its visible rows as children before they are read.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it).texts().filter { t -> t.isNotEmpty() }.joinToString(" | ") }
    }

    /**
     * The lock users list has the id setupbridgewifirecyclerView.
     */
    private fun rows(a: ActivityController<LockusersActivity>) = rows(a.get().findViewById(R.id.setupbridgewifirecyclerView))

    /** Waits for the row that shows text and returns it. */
    private fun row(list: RecyclerView, text: String): View {
        waitFor("the row $text") { rows(list).any { text in it } }
        // The rows are read again after the wait; the index of the first match is also the child
        // index, because rows keeps the children's order.
        return list.getChildAt(rows(list).indexOfFirst { text in it })
    }

    private fun row(a: ActivityController<*>, id: Int, text: String) = row(a.get().findViewById(id), text)

    private fun ActivityController<*>.pickDate(id: Int, year: Int, month: Int, day: Int) {
        click(id)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(year, month, day); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()   // the dialog's button answers through the looper
    }

    private fun ActivityController<*>.pickTime(id: Int, hour: Int, minute: Int) {
        click(id)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(hour, minute); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Parsed in the default time zone and divided by 1000, giving Unix seconds in the same form
     * the server's link fields are compared in.
     */
    private fun unix(date: String) = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(date)!!.time / 1000

    /**
     * Compares the whole text of the latest toast only, so an earlier toast with the same text
     * also ends the wait.
     */
    private fun waitForToast(text: String) = waitFor("the toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun listsTheLocksUsersAndGroups() {
        server.link(LOCK, GUEST, "U")
        server.addGroup(USER, "Family")
        // The group link gets start, end and weekdays and is listed as "recurring", while the
        // guest link without them is listed as "permanent".
        server.linkGroup(LOCK, "Family").putAll(mapOf("start" to "1900000000", "end" to "1990000000", "weekdays" to "sat sun"))
        val users = openLockUsers()
        waitFor("the list") { rows(users).size == 3 }
        assertEquals("Front door", users.get().findViewById<TextView>(R.id.lockusers_lockname).text.toString())
        // The expected order is the owner first, then the linked users, then the groups.
        assertEquals(listOf("$USER | Admin", "$GUEST | Guest, permanent", "Family | Group, recurring"), rows(users))
    }

    @Test
    fun theListReloadsWhenTheTokenExpiresAndLeavesNoLoadingDialog() {
        server.addGroup(USER, "Family")
        server.linkGroup(LOCK, "Family")
        val users = openLockUsers()
        waitFor("the list") { rows(users).size == 2 }
        settle()
        // the user comes back to the screen, and the token expires between its users and groups calls
        val answered = synchronized(serverBusy) { users.pause().stop().restart().resume(); server.requests().size }
        // Polls every 20 ms until the reload's users call has been answered; tokens are expired
        // only after that, so the groups call that follows gets a 401.
        while (server.requests().drop(answered).none { it.endsWith("/users 200") }) Thread.sleep(20)
        server.expireTokens(USER)
        // A groups call answered with 200 after the expiry shows that the refresh and the retry
        // went through.
        waitFor("the groups") { server.requests().drop(answered).any { it.endsWith("/groups 200") } }
        settle()
        // the user leaves and comes back twice while the list loads
        synchronized(serverBusy) { repeat(2) { users.pause().stop().restart().resume() } }
        settle()
        // Runs the main looper so the UI tasks posted by the last answers finish before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("$USER | Admin", "Family | Group, permanent"), rows(users))
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun inviteAGuestWithAnAccountForATimeAndAnInterval() {
        val users = openLockUsers()
        users.visit(R.id.btn_inviteuser_lockusers, LockusersInviteActivity::class.java) { invite ->
            assertEquals(invite.get().getString(R.string.accesslevel_GUESTWITHACCOUNT), invite.get().findViewById<TextView>(R.id.btn_LU_accesslevel_value).text)
            invite.visit(R.id.btn_LU_nametoinvite, LockusersGuestsindomainActivity::class.java) { row(it, R.id.lockusers_guestsindomain_recyclerView, GUEST).performClick() }
            invite.visit(R.id.btn_LU_keyinterval, LockusersKeyIntervalActivity::class.java) { it.click(R.id.btn_interval_1week) }
            invite.click(R.id.btn_LU_selector_timelimited)
            invite.pickDate(R.id.btn_LU_datestart, 2030, 2, 1); invite.pickTime(R.id.btn_LU_timestart, 9, 0)
            invite.pickDate(R.id.btn_LU_dateend, 2030, 2, 8); invite.pickTime(R.id.btn_LU_timeend, 18, 30)
            invite.get().findViewById<Switch>(R.id.switch_LU_notifyme).isChecked = true
            invite.click(R.id.btn_LU_invite)
            waitFor("the invitation") { invite.get().isFinishing }
        }
        val link = server.linkOf(LOCK, GUEST, false)
        // The interval 604800 is 7 × 86400 seconds, the one-week button. watch is the Int 1
        // because the notify switch is on, while the other fields are strings.
        assertEquals(listOf("U", unix("01.03.2030 09:00").toString(), unix("08.03.2030 18:30").toString(), "604800", 1),
            listOf(link["role"], link["start"], link["end"], link["interval"], link["watch"]))
        assertEquals(listOf(GUEST), server.watchedUsers(LOCK))
        waitFor("the new row") { "$GUEST | Guest, time-limited" in rows(users) }
    }

    @Test
    fun inviteAGuestByLinkWhoThenHasTheLockInTheirKeys() {
        val users = openLockUsers()
        var sms = ""
        users.visit(R.id.btn_inviteuser_lockusers, LockusersInviteActivity::class.java) { invite ->
            invite.visit(R.id.btn_LU_accesslevel, LockusersAccesslevelActivity::class.java) { it.click(R.id.btn_accesslevel_GUESTWITHOUTACCOUNT) }
            invite.visit(R.id.btn_LU_keyinterval, LockusersKeyIntervalActivity::class.java) { it.click(R.id.btn_interval_1hour) }
            invite.click(R.id.btn_LU_invite)
            waitFor("the link") { ShadowAlertDialog.getLatestAlertDialog() != null }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()   // copy
            shadowOf(Looper.getMainLooper()).idle()
            // The copy button put the invitation text on the clipboard; that text holds the link
            // with the new guest's name and password.
            sms = (invite.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
            assertTrue(invite.get().isFinishing)
        }
        // The text after appredirect has the form "name&%20password" and is split at the encoded
        // space.
        val (name, password) = sms.substringAfter(appredirect).split("&%20")
        assertTrue(name.endsWith(emaildomain))
        assertEquals(listOf("U", "0", "3600"), server.linkOf(LOCK, name, false).let { listOf(it["role"], it["start"], it["interval"]) })
        waitFor("the new row") { "$name | Guest, permanent" in rows(users) }
        // on the guest's phone: the link logs in, and the main screen holds the lock
        RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit().clear().commit()
        MainActivity.rVkeys.clear()
        // The same name&%20password form, opened as a deep link, logs the guest in.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("pelratro://login/?$name&%20$password"))).setup().get()
        Robolectric.buildActivity(MainActivity::class.java, next(login)).setup()
        // The guest's key list must hold exactly LOCK and nothing else.
        waitFor("the guest's keys") { MainActivity.rVkeys == arrayListOf(LOCK) }
    }

    @Test
    fun inviteAnAdminOfTheDomain() {
        // A second domain user with role "AL" is needed so the admins list has someone to offer.
        server.addDomainUser(USER, "otto@example.org", "ottopass1", "AL")
        val users = openLockUsers()
        users.visit(R.id.btn_inviteuser_lockusers, LockusersInviteActivity::class.java) { invite ->
            invite.visit(R.id.btn_LU_accesslevel, LockusersAccesslevelActivity::class.java) { it.click(R.id.btn_accesslevel_KNOWNADMIN) }
            invite.visit(R.id.btn_LU_nametoinvite, LockusersAdminsindomainActivity::class.java) { row(it, R.id.lockusers_guestsindomain_recyclerView, "otto@").performClick() }
            invite.visit(R.id.btn_LU_keyinterval, LockusersKeyIntervalActivity::class.java) { it.click(R.id.btn_interval_15min) }
            invite.click(R.id.btn_LU_invite)
            waitFor("the invitation") { invite.get().isFinishing }
        }
        // 900 seconds is the 15-minute button.
        assertEquals(listOf("AL", "900"), server.linkOf(LOCK, "otto@example.org", false).let { listOf(it["role"], it["interval"]) })
        waitFor("the new row") { "otto@example.org | Admin" in rows(users) }
    }

    @Test
    fun inviteAGroupOnWeekdays() {
        server.addGroup(USER, "Cleaners")
        val users = openLockUsers()
        users.visit(R.id.btn_inviteuser_lockusers, LockusersInviteActivity::class.java) { invite ->
            invite.visit(R.id.btn_LU_accesslevel, LockusersAccesslevelActivity::class.java) { it.click(R.id.btn_accesslevel_GROUP) }
            invite.visit(R.id.btn_LU_nametoinvite, LockusersGroupsindomainActivity::class.java) { row(it, R.id.lockusers_guestsindomain_recyclerView, "Cleaners").performClick() }
            invite.visit(R.id.btn_LU_keyinterval, LockusersKeyIntervalActivity::class.java) { it.click(R.id.btn_interval_6month) }
            invite.click(R.id.btn_LU_selector_recurring)
            // The two weekday buttons are stored on the server as "mon fri"; days not selected are
            // left out.
            invite.click(R.id.btn_LU_monday); invite.click(R.id.btn_LU_friday)
            // Month 0 is January and month 11 is December, so the range runs from 1 January to 31
            // December 2030.
            invite.pickDate(R.id.btn_LU_datestart, 2030, 0, 1); invite.pickDate(R.id.btn_LU_dateend, 2030, 11, 31)
            invite.pickTime(R.id.btn_LU_timestart, 8, 0); invite.pickTime(R.id.btn_LU_timeend, 17, 0)
            invite.click(R.id.btn_LU_invite)
            waitFor("the invitation") { invite.get().isFinishing }
        }
        val link = server.linkOf(LOCK, "Cleaners", true)
        // 16070400 is 186 × 86400 seconds, the value the 6-month button sends. start is midnight
        // of the start date, while the chosen 08:00 and 17:00 are stored in dailystart and
        // dailyend.
        assertEquals(listOf("mon fri", "08:00", "17:00", unix("01.01.2030 00:00").toString(), "16070400"),
            listOf(link["weekdays"], link["dailystart"], link["dailyend"], link["start"], link["interval"]))
        waitFor("the new row") { "Cleaners | Group, recurring" in rows(users) }
    }

    @Test
    fun editAUsersAccess() {
        server.link(LOCK, GUEST, "U")
        val users = openLockUsers()
        // Each row has its own edit button, so it is looked up inside the guest's row.
        val edit = row(users, R.id.setupbridgewifirecyclerView, GUEST).findViewById<View>(R.id.row_lockuser_btn_edit)
        users.visit(edit, LockusersEdituserActivity::class.java) { editor ->
            assertEquals(GUEST, editor.get().findViewById<TextView>(R.id.lockusers_edituser_name).text.toString())
            // The editor shows a dialog while it loads the access; it is ready once the latest
            // dialog is no longer showing.
            waitFor("the guest's access") { ShadowDialog.getLatestDialog()?.isShowing == false }
            editor.visit(R.id.btn_LU_keyinterval, LockusersKeyIntervalActivity::class.java) { it.click(R.id.btn_interval_1month) }
            editor.click(R.id.btn_LU_selector_timelimited)
            editor.pickDate(R.id.btn_LU_datestart, 2031, 5, 1); editor.pickTime(R.id.btn_LU_timestart, 10, 0)
            editor.pickDate(R.id.btn_LU_dateend, 2031, 5, 2); editor.pickTime(R.id.btn_LU_timeend, 12, 0)
            editor.click(R.id.btn_lockusers_edituser_save)
            waitFor("the change") { editor.get().isFinishing }
        }
        val link = server.linkOf(LOCK, GUEST, false)
        // 2678400 is 31 × 86400 seconds, the one-month button.
        assertEquals(listOf(unix("01.06.2031 10:00").toString(), unix("02.06.2031 12:00").toString(), "2678400"),
            listOf(link["start"], link["end"], link["interval"]))
        waitFor("the changed row") { "$GUEST | Guest, time-limited" in rows(users) }
    }

    @Test
    fun theEditorOpensOnATimeLimitedGuestsAccessAndASaveKeepsItsDates() {
        val (start, end) = unix("01.06.2031 10:00").toString() to unix("02.06.2031 12:00").toString()
        // The existing link is time-limited with a one-hour interval, which the editor must show
        // before anything is changed.
        server.link(LOCK, GUEST, "U").putAll(mapOf("start" to start, "end" to end, "interval" to "3600"))
        val users = openLockUsers()
        val edit = row(users, R.id.setupbridgewifirecyclerView, GUEST).findViewById<View>(R.id.row_lockuser_btn_edit)
        users.visit(edit, LockusersEdituserActivity::class.java) { editor ->
            waitFor("the guest's access") { editor.get().findViewById<TextView>(R.id.btn_LU_timeend).text.toString() == "12:00" }
            assertEquals(editor.get().getString(R.string.interval_1hour), editor.get().findViewById<TextView>(R.id.btn_LU_keyinterval_value).text.toString())
            editor.visit(R.id.btn_LU_keyinterval, LockusersKeyIntervalActivity::class.java) { it.click(R.id.btn_interval_1week) }
            editor.click(R.id.btn_lockusers_edituser_save)
            waitFor("the change") { editor.get().isFinishing }
        }
        // Only the interval changes; start and end are sent back exactly as they were stored.
        assertEquals(listOf(start, end, "604800"), server.linkOf(LOCK, GUEST, false).let { listOf(it["start"], it["end"], it["interval"]) })
    }

    @Test
    fun anExpiredAirbnbConnectionShowsItsRow() {
        // The airbnb connection is made with its last argument false; the list must then show the
        // expired-token row together with its long text.
        server.connectAirbnb(USER, LOCK, "4711", false)
        val users = openLockUsers()
        val expired = row(users, R.id.setupbridgewifirecyclerView, users.get().getString(R.string.airbnbtokenexpired))
        assertTrue(expired.texts().contains(users.get().getString(R.string.airbnbtokenexpiredlong)))
    }

    @Test
    fun revokeAUserAndAGroup() {
        server.link(LOCK, GUEST, "U")
        server.addGroup(USER, "Family")
        server.linkGroup(LOCK, "Family")
        val users = openLockUsers()
        // The same steps run for a user and then for a group; the Boolean tells linkOf which kind
        // of link to look up.
        for ((name, group) in listOf(GUEST to false, "Family" to true)) {
            row(users, R.id.setupbridgewifirecyclerView, name).findViewById<View>(R.id.row_lockuser_btn_delete).performClick()
            waitFor("the question") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            // The positive button confirms the revoke; the row must then vanish and the server
            // link must be gone.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("$name gone") { rows(users).none { name in it } }
            assertNull(server.linkOf(LOCK, name, group))
        }
        assertEquals(listOf("$USER | Admin"), rows(users))
    }

    @Test
    fun listTheAirbnbReservationsAndInviteAGuest() {
        // The reservation starts one day, 86400 seconds, from now and lasts three days.
        val start = System.currentTimeMillis() / 1000 + 86400
        server.connectAirbnb(USER, LOCK, "4711", true)
        server.addReservation("4711", "HM42", "bea@example.org", start, start + 3 * 86400)
        val users = openLockUsers()
        val booking = row(users, R.id.setupbridgewifirecyclerView, "bea@example.org")
        val day = SimpleDateFormat("dd.MM.yyyy").format(Date(start * 1000))
        // A booking row shows its dates as "dd.MM.yyyy - dd.MM.yyyy".
        assertTrue(booking.texts().contains(day + " - " + SimpleDateFormat("dd.MM.yyyy").format(Date((start + 3 * 86400) * 1000))))
        var mail: Intent? = null
        users.visit(booking, LockusersInviteAirbnbActivity::class.java) { invite ->
            invite.click(R.id.btn_LU_invite)
            waitFor("the invitation") { invite.get().isFinishing }
            // The started Intent carries the mail Intent as EXTRA_INTENT, as a chooser does; the
            // mail text ends with the guest's name, "&%20" and the password.
            mail = next(invite.get()).getParcelableExtra(Intent.EXTRA_INTENT)
        }
        val password = mail!!.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfter("bea@example.org&%20")
        assertEquals(password, server.passwordOf("bea@example.org"))
        // The access starts at 08:00 on the reservation's first day, not at the time of day the
        // reservation was made for.
        assertEquals(unix("$day 08:00").toString(), server.linkOf(LOCK, "bea@example.org", false)["start"])
        waitFor("the guest's row") { "bea@example.org | Guest, time-limited" in rows(users) }
    }

    @Test
    fun aGuestHasNoPermissionToSeeTheUsers() {
        server.link(LOCK, GUEST, "U")
        val users = openLockUsers(GUEST, "guestpass1")
        // The server refuses the guest with a 404, which the screen shows as the nopermission text
        // followed by " (404)".
        waitForToast(users.get().getString(R.string.nopermission) + " (404)")
    }

    @Test
    fun anUnknownGuestAndATakenAdminNameAreRefused() {
        val users = openLockUsers()
        users.visit(R.id.btn_inviteuser_lockusers, LockusersInviteActivity::class.java) { invite ->
            // a guest typed by name, who has no account: 422
            invite.visit(R.id.btn_LU_nametoinvite, LockusersGuestsindomainActivity::class.java) {
                // The guest picker has a row "DUMMY.USER" whose field takes a typed name.
                val dummy = row(it, R.id.lockusers_guestsindomain_recyclerView, "DUMMY.USER")
                dummy.findViewById<EditText>(R.id.row_usersindomain_name_new).setText("nobody@example.org")
                dummy.performClick()
            }
            invite.click(R.id.btn_LU_invite)
            waitForToast(invite.get().getString(R.string.userdoesnotexist))
            // a new admin under a name that is taken: 409; then a free one is created and invited
            invite.visit(R.id.btn_LU_accesslevel, LockusersAccesslevelActivity::class.java) { it.click(R.id.btn_accesslevel_NEWADMIN) }
            for ((id, text) in listOf(R.id.txt_LU_newadmin_email to GUEST, R.id.txt_LU_newadmin_password to "adminpass1", R.id.txt_LU_newadmin_passwordconfirm to "adminpass1")) {
                invite.get().findViewById<EditText>(id).setText(text)
            }
            invite.click(R.id.btn_LU_invite)
            waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals(invite.get().getString(R.string.usernametaken), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            // Only the mail changes; the password fields keep "adminpass1" for the second attempt.
            invite.get().findViewById<EditText>(R.id.txt_LU_newadmin_email).setText("nina@example.org")
            invite.click(R.id.btn_LU_invite)
            waitFor("the invitation") { invite.get().isFinishing }
        }
        assertNull(server.linkOf(LOCK, "nobody@example.org", false))
        // The refused admin invitation left GUEST's role at "U".
        assertEquals("U", server.user(GUEST)["role"])
        assertEquals(listOf("adminpass1", "AL"), listOf(server.passwordOf("nina@example.org"), server.roleOn(LOCK, "nina@example.org")))
    }
}
