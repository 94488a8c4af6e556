/*
 * Robolectric tests for the main screen's log, account and app settings controls, each run against
 * a fresh server object. A test logs in through mainScreen and opens each next screen with open,
 * which takes the Intent the tapped control started. It then waits for the server's answers before
 * reading RecyclerView rows or checking what the server and the "myprefs" preferences hold.
 * postLog seeds the log by posting entries the way the app does, and several tests expire tokens
 * to exercise the app's own login after a refused token.
 */
package com.gallanor.danalockde

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.appsettings.AppsettingsActivity
import com.gallanor.danalockde.locklog.locklogActivity
import com.gallanor.danalockde.useraccount.addusertogroup
import com.gallanor.danalockde.useraccount.editusergroup
import com.gallanor.danalockde.useraccount.useraccount
import com.gallanor.danalockde.useraccount.usergroups
import com.gallanor.danalockde.useraccount.usersindomain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.util.Calendar

/** The main screen's log, account and app settings controls, and the screens behind them. */
@RunWith(RobolectricTestRunner::class)
class LogAccountSettingsTest {
    private lateinit var server: DanaServerStandIn
    /**
     * Fetched again on each use, so a check reads the preferences as the app last wrote them.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE)
    private val mac = "AA:BB:CC:DD:EE:01"
    private val guest = "gus@example.org"

    @Before
    fun setUp() {
        server = freshServer()
        // MainActivity keeps its keys and selection in static fields that outlive each activity,
        // so they are reset here; otherwise the previous test's lock would still be selected.
        MainActivity.rVkeys.clear(); MainActivity.mKeys.clear(); MainActivity.rVkeys_selected = 0
    }

    private fun addLock(owner: String, serial: String) =
        server.addV2Lock(owner, serial, "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })

    /** Logs in as LoginActivityTest does and opens the main screen with the user's keys. */
    private fun mainScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, logInToMainScreen()).setup().get()
        waitFor("the keys") { MainActivity.rVkeys.isNotEmpty() }
        return main
    }

    /** Clicks the control and starts the screen it asks for. */
    private fun <T : Activity> open(from: Activity, control: Int, type: Class<T>): ActivityController<T> {
        from.findViewById<View>(control).performClick()
        // Read without waiting, so the control must start its screen before performClick returns;
        // a null Intent fails at component!!.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun rows(list: RecyclerView): List<View> {
        // Exact specs of 1000 by 4000 pixels give the list a fixed size, so it lays out as many
        // rows as fit in that box.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun texts(list: RecyclerView, vararg ids: Int) =
        rows(list).map { row -> ids.asList().firstNotNullOf { row.findViewById<TextView?>(it) }.text.toString() }

    /**
     * Throws NoSuchElementException when no row has that name, so it is called only after waiting
     * for the list.
     */
    private fun row(list: RecyclerView, name: String, nameId: Int) = rows(list).first { it.findViewById<TextView>(nameId).text.toString() == name }

    /** The entries the app posts after lock operations (ActionReceiver.sendlog), at noon daysAgo. */
    private fun postLog(vararg eventAndDaysAgo: Pair<Int, Int>) {
        eventAndDaysAgo.forEach { (eventid, daysAgo) ->
            val time = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo); set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis / 1000
            ActionReceiver().sendlog(mac, eventid, 100, 0, 0, 0, time.toInt())
        }
        // Counts every POST to the v3 devices path since the server was made, so it assumes no
        // other such post happened earlier in the test.
        waitFor("the log posted") { server.requests().count { it.startsWith("POST /ekey/v3/devices/") } == eventAndDaysAgo.size }
    }

    private fun openLog(main: MainActivity = mainScreen()): locklogActivity = open(main, R.id.btn_locklog_main, locklogActivity::class.java).get()

    private fun logRows(log: locklogActivity): List<String> {
        val list = log.findViewById<RecyclerView>(R.id.locklogrecyclerView)
        // The adapter becomes a SimpleSectionedRecyclerViewAdapter once the log is shown, so that
        // type marks the end of loading.
        waitFor("the log") { list.adapter is SimpleSectionedRecyclerViewAdapter }
        return texts(list, R.id.section_text, R.id.row_locklog_username)
    }

    @Test
    fun theLogOfTheSelectedLockInItsDaySections() {
        addLock(USER, mac)
        val main = mainScreen()
        // Entries from today, yesterday and ten days ago, which fall under Today, Yesterday and
        // Earlier.
        postLog(2 to 0, 1 to 1, 3 to 10)
        val log = openLog(main)
        assertEquals("Front door", log.findViewById<TextView>(R.id.locklog_lockname).text.toString())
        assertEquals(listOf("Today", USER, "Yesterday", USER, "Earlier", USER), logRows(log))
        // Index 1 is the first entry under Today, the one posted with event 2, and its icon must
        // be the unlock drawable.
        val icon = rows(log.findViewById(R.id.locklogrecyclerView))[1].findViewById<ImageView>(R.id.row_locklog_eventimg)
        assertEquals(R.drawable.logact_unlock, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun aGuestHasNoPermissionForTheLog() {
        server.addUser("bob@example.org", "bobs-pass")
        addLock("bob@example.org", mac)
        // USER is only a guest on bob's lock, so the log request is refused.
        server.link(mac, USER, DanaServerStandIn.GUEST)
        openLog()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "You have no permission for this (404)" }
    }

    @Test
    fun aRefusedTokenIsRefreshedAndTheLogShown() {
        addLock(USER, mac)
        val main = mainScreen()
        postLog(2 to 0)
        server.expireTokens(USER)
        val log = openLog(main)
        assertEquals(listOf("Today", USER), logRows(log))
        // After the expiry the first devices GET is refused with 401 and the app retries it with a
        // new token; the status is the last word of each request entry.
        assertEquals(listOf(401, 200), server.requests().filter { it.startsWith("GET /ekey/v3/devices/") }.map { it.substringAfterLast(' ').toInt() })
    }

    /**
     * The default argument adds the lock and logs in only when no main screen is passed in.
     */
    private fun openAccount(main: MainActivity = addLock(USER, mac).let { mainScreen() }): useraccount {
        val account = open(main, R.id.btn_useraccount_main, useraccount::class.java).get()
        waitFor("the account") { account.findViewById<TextView>(R.id.useraccount_username).text.toString() == USER }
        return account
    }

    private fun save(account: useraccount, vararg fields: Pair<Int, String>) {
        fields.forEach { (id, text) -> account.findViewById<EditText>(id).setText(text) }
        // Resetting first keeps an earlier "OK" toast from ending the wait before this save has
        // been answered.
        ShadowToast.reset()
        account.findViewById<View>(R.id.btn_save_useraccount).performClick()
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "OK" }
    }

    @Test
    fun theAccountsMailShownAndChangedThenThePasswordChanged() {
        addLock(USER, mac)
        val main = mainScreen()
        val account = openAccount(main)
        assertEquals(USER, account.findViewById<EditText>(R.id.tf_username_useraccount).text.toString())
        // Changing the mail requires the current password in its field.
        save(account, R.id.tf_username_useraccount to "anna.new@example.org", R.id.tf_currentpassword_useraccount to PASSWORD)
        assertEquals("anna.new@example.org", server.user(USER)["mail"])

        // Only used to detect a change below; the stored form itself is never checked.
        val stored = prefs.getString("com.gallanor.danalockde.userpassword", "")
        save(account, R.id.tf_newpassword_useraccount to "newsecret-88", R.id.tf_newpasswordconfirm_useraccount to "newsecret-88")
        assertEquals("newsecret-88", server.passwordOf(USER))
        waitFor("the new password stored") { prefs.getString("com.gallanor.danalockde.userpassword", "") != stored }
        // the next login, the app's own after a refused token, takes the new password
        server.expireTokens(USER)
        assertEquals("anna.new@example.org", openAccount(main).findViewById<EditText>(R.id.tf_username_useraccount).text.toString())
        assertEquals("POST /oauth/v2/user/token 200", server.requests().last { it.contains("/oauth/") })
    }

    @Test
    fun deleteTheAccount() {
        val account = openAccount()
        account.findViewById<EditText>(R.id.tf_currentpassword_useraccount).setText(PASSWORD)
        account.findViewById<Button>(R.id.btn_delete_useraccount).performClick()
        waitFor("the account deleted") { ShadowToast.getTextOfLatestToast() == "OK" }
        assertFalse(server.hasUser(USER))
        // Deleting the account also empties the stored user name.
        assertEquals("", prefs.getString("com.gallanor.danalockde.userusername", ""))   // logged out of it
    }

    @Test
    fun theDomainsUsersListedAndOneDeleted() {
        server.addDomainUser(USER, guest, "gus-pass", DanaServerStandIn.GUEST)
        val users = open(openAccount(), R.id.btn_usersindomain_useraccount, usersindomain::class.java).get()
        val list = users.findViewById<RecyclerView>(R.id.useraccount_usersindomain_recyclerView)
        // Two users are expected: USER and the guest added above.
        waitFor("the users") { list.adapter?.itemCount == 2 }
        assertEquals(listOf(USER, guest), texts(list, R.id.row_usersindomainwithdelete_name))
        row(list, guest, R.id.row_usersindomainwithdelete_name).findViewById<View>(R.id.row_usersindomainwithdelete_btn_delete).performClick()
        waitFor("the user deleted") { list.adapter?.itemCount == 1 }
        assertFalse(server.hasUser(guest))
    }

    @Test
    fun aGroupCreatedAUserAddedAndRemovedThenTheGroupDeleted() {
        server.addDomainUser(USER, guest, "gus-pass", DanaServerStandIn.GUEST)
        val groupsScreen = open(openAccount(), R.id.btn_usergroups_useraccount, usergroups::class.java)
        val groups = groupsScreen.get()
        val groupList = groups.findViewById<RecyclerView>(R.id.usergroups_recyclerView)
        waitFor("the groups") { groupList.adapter != null }
        groups.findViewById<Button>(R.id.btn_add_usergroups).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("Home/Office")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the group") { groupList.adapter?.itemCount == 1 }
        assertEquals(mapOf<String, String>(), server.groupMembersOf(USER, "Home/Office"))

        row(groupList, "Home/Office", R.id.row_usergroups_name).findViewById<View>(R.id.row_usergroups_btn_edit).performClick()
        var edit: Intent? = null
        // The test waits for the Intent rather than reading it once as open does.
        waitFor("the group's screen") { edit = shadowOf(groups).nextStartedActivity; edit != null }
        assertEquals("Home/Office", edit!!.getStringExtra("GROUPNAME"))
        val editController = Robolectric.buildActivity(editusergroup::class.java, edit).setup()
        val members = editController.get().findViewById<RecyclerView>(R.id.editusergroup_recyclerView)
        waitFor("the members") { members.adapter?.itemCount == 0 }

        val add = open(editController.get(), R.id.btn_add_editusergroup, addusertogroup::class.java).get()
        val addList = add.findViewById<RecyclerView>(R.id.addusertogroup_recyclerView)
        waitFor("the users") { addList.adapter?.itemCount == 2 }
        row(addList, guest, R.id.row_usersindomainwithdelete_name).findViewById<View>(R.id.btn_addthisuser).performClick()
        // "U" is the member's role in the group.
        waitFor("the user added") { server.groupMembersOf(USER, "Home/Office") == mapOf(guest to "U") }
        // The back button ends addusertogroup; the group's screen is restarted by hand below.
        add.findViewById<View>(R.id.btn_back_addusertogroup).performClick()

        // Two restarts under serverBusy start two overlapping loads of the member list; the wait
        // requires one member and no loading dialog left showing.
        synchronized(serverBusy) { repeat(2) { editController.pause().stop().restart().resume() } }   // back on the group's screen, twice while it loads
        waitFor("the member, and no loading dialog") { members.adapter?.itemCount == 1 && ShadowDialog.getShownDialogs().none { it.isShowing } }
        // The row's delete button reaches editusergroup through its delete broadcast, which
        // removes the member and then reloads the list.
        row(members, guest, R.id.row_usersindomainwithdelete_name).findViewById<View>(R.id.row_usersindomainwithdelete_btn_delete).performClick()
        waitFor("the member removed") { members.adapter?.itemCount == 0 }
        assertEquals(mapOf<String, String>(), server.groupMembersOf(USER, "Home/Office"))

        synchronized(serverBusy) { repeat(2) { groupsScreen.pause().stop().restart().resume() } }   // back on the list, twice while it loads
        waitFor("no loading dialog") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        row(groupList, "Home/Office", R.id.row_usergroups_name).findViewById<View>(R.id.row_usergroups_btn_delete).performClick()
        waitFor("the group deleted") { groupList.adapter?.itemCount == 0 }
        // null means the server no longer has the group at all, whereas the empty map earlier
        // meant a group with no members.
        assertNull(server.groupMembersOf(USER, "Home/Office"))
    }

    @Test
    fun theDebugSwitchOfTheAppSettingsIsKept() {
        addLock(USER, mac)
        val main = mainScreen()
        val settings = open(main, R.id.btn_appsettings_main, AppsettingsActivity::class.java).get()
        assertFalse(settings.findViewById<Switch>(R.id.debugOn_active_switch).isChecked)
        // performClick toggles the switch, and the new state must be written to the preferences at
        // once.
        settings.findViewById<Switch>(R.id.debugOn_active_switch).performClick()
        assertTrue(prefs.getBoolean("com.gallanor.danalockde.debugOn", false))
        // A second settings screen opened from the same main screen must read the stored state.
        val again = open(main, R.id.btn_appsettings_main, AppsettingsActivity::class.java).get()
        assertTrue(again.findViewById<Switch>(R.id.debugOn_active_switch).isChecked)
    }
}
