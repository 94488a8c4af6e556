/*
 * Loads the current access of one user or group of the selected lock, lets it be changed and posts
 * it back. onCreate wires the schedule selectors, weekday toggles and pickers and sets PERMANENT.
 * getaccess() then fetches the lock's list, and showaccess() fills the views from the matching
 * link. The key interval moves through the preference key keyintervaltemp: showaccess and the
 * interval button write it, and showinterval (run from onStart) reads it into keyrefreshrate.
 * edituser() checks the view texts, builds the JSON body and posts it; on 401 both network calls
 * refresh the token and run themselves again.
 */
package com.gallanor.danalockde.lockusers

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Edits one user's or group's access to the lock chosen in MainActivity. LockusersActivity opens it
 * on LOCKUSERS_EDIT_USER / LOCKUSERS_EDIT_GROUP with the extras "type" ("USER" or "GROUP") and
 * "name". The schedule (permanent, recurring, time-limited) and the key interval are chosen as on
 * the invite screen and sent to the same endpoint: /ekey/v2/locks/{serial}/users/{name} for a
 * user, /ekey/v3/locks/{serial}/groups/{name} for a group. It opens on the access the server
 * holds for that user or group.
 */
class LockusersEdituserActivity : AppCompatActivity() {
    /**
     * "USER" or "GROUP" from the extras; it picks the list getaccess reads, the link field
     * compared with name, and the endpoint edituser posts to.
     */
    var type = "USER"
    var name = ""
    /**
     * Interval in seconds as text, e.g. "3600" for the one-hour label; null only until
     * showinterval first runs.
     */
    var keyrefreshrate: String? = null
    /**
     * One of PERMANENT, RECURRING or TIMELIMITED, set only through selectschedule; edituser reads
     * it to decide what goes into the body.
     */
    var accessschedule = "PERMANENT"
    // the weekday buttons in the order the invite screen sends them, Sunday first
    val weekdaybuttons = linkedMapOf(R.id.btn_LU_sunday to "sun", R.id.btn_LU_monday to "mon", R.id.btn_LU_tuesday to "tue",
        R.id.btn_LU_wednesday to "wed", R.id.btn_LU_thursday to "thu", R.id.btn_LU_friday to "fri", R.id.btn_LU_saturday to "sat")
    /**
     * Chosen day codes such as "mon"; being a set, a day is held at most once and tap order is not
     * kept.
     */
    val weekdays = HashSet<String>()
    /**
     * Replaced by a new dialog on every showloading call.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersedituser)
        val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<TextView>(R.id.lockusers_edituser_header).typeface = typeface

        type = intent.getStringExtra("type") ?: "USER"
        name = intent.getStringExtra("name") ?: ""
        findViewById<TextView>(R.id.lockusers_edituser_name).text = name

        // the interval screen reports its choice under this key; start from the default (24 hours) until getaccess() has the current one
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Removing the key, rather than writing a value, makes showinterval use its fallback, so a
        // value left by an earlier screen is not taken for this user.
        sharedPref.edit().remove("com.gallanor.danalockde.keyintervaltemp").commit()

        findViewById<ImageButton>(R.id.btn_back_lockusers_edituser).setOnClickListener { finish() }
        // Both the icon and its label pick the same schedule.
        for ((id, schedule) in listOf(R.id.btn_LU_selector_permanent to "PERMANENT", R.id.txt_LU_selector_permanent to "PERMANENT",
                R.id.btn_LU_selector_recurring to "RECURRING", R.id.txt_LU_selector_recurring to "RECURRING",
                R.id.btn_LU_selector_timelimited to "TIMELIMITED", R.id.txt_LU_selector_timelimited to "TIMELIMITED")) {
            findViewById<View>(id).setOnClickListener { selectschedule(schedule) }
        }
        for ((id, day) in weekdaybuttons) {
            findViewById<ImageButton>(id).setOnClickListener {
                // remove returns false when the day was not chosen, so one tap adds the day and
                // the next tap removes it.
                if (!weekdays.remove(day)) weekdays.add(day)
                findViewById<ImageButton>(id).setImageResource(if (day in weekdays) R.drawable.icon_weekday_active else R.drawable.icon_weekday_inactive)
            }
        }
        // one Calendar for all pickers, as on the invite screen; texts in the formats save() parses
        val calendar = Calendar.getInstance()
        for (id in listOf(R.id.btn_LU_datestart, R.id.btn_LU_dateend)) {
            findViewById<Button>(id).setOnClickListener {
                DatePickerDialog(this, { _, year, month, day ->
                    calendar.set(year, month, day)
                    // The picker's month is zero-based, as Calendar expects, so it passes straight
                    // through; because the calendar is shared, the end-date picker opens on the
                    // date picked for the start.
                    findViewById<Button>(id).text = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(calendar.time)
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
            }
        }
        for (id in listOf(R.id.btn_LU_timestart, R.id.btn_LU_timeend)) {
            findViewById<Button>(id).setOnClickListener {
                // The last argument makes this a 24-hour picker, so texts run from 00:00 to 23:59
                // and compare as numbers once edituser strips the colon.
                TimePickerDialog(this, { _, hour, minute ->
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)
                    findViewById<Button>(id).text = SimpleDateFormat("HH:mm", Locale.GERMAN).format(calendar.time)
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
            }
        }
        findViewById<TextView>(R.id.btn_LU_keyinterval).setOnClickListener {
            // Hands the current interval to the interval screen so it opens on it; onStart reads
            // the answer back when this screen returns.
            sharedPref.edit().putString("com.gallanor.danalockde.keyintervaltemp", keyrefreshrate).commit()
            startActivity(Intent(this, LockusersKeyIntervalActivity::class.java))
        }
        findViewById<Button>(R.id.btn_lockusers_edituser_save).setOnClickListener { edituser() }
        // PERMANENT is the starting state and stays so when getaccess finds no match or the link
        // is permanent.
        selectschedule("PERMANENT")
        getaccess()
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs on return from the interval screen, so the new choice is shown and
        // lands in keyrefreshrate.
        showinterval()
    }

    fun showinterval() {
        // Falls back to "86400" when the key is absent, as it is right after onCreate removes it.
        keyrefreshrate = getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.keyintervaltemp", "86400")
        val label = mapOf("900" to R.string.interval_15min, "3600" to R.string.interval_1hour, "86400" to R.string.interval_24hours,
            "604800" to R.string.interval_1week, "2678400" to R.string.interval_1month, "16070400" to R.string.interval_6month,
            "31536000" to R.string.interval_1year)[keyrefreshrate]
        // A value outside these seven keeps the previous label, but keyrefreshrate still holds it
        // and edituser sends it.
        if (label != null) findViewById<TextView>(R.id.btn_LU_keyinterval_value).setText(label)
    }

    /** Finds the user (by "user") or group (by "name") in the lock's users or groups, as the users screen lists them, and shows its access. */
    fun getaccess() {
        // Without a selected lock or a stored token it returns silently and the screen stays on
        // PERMANENT.
        if (MainActivity.rVkeys.isEmpty()) return
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        val token = getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isEmpty()) return
        // The stored token is encrypted; plaintoken turns it into the bearer value for this
        // header.
        val request = Request.Builder()
            .url("$danaserver/ekey/v3/locks/$serial/" + if (type == "GROUP") "groups" else "users")
            .get()
            .addHeader("Authorization", "Bearer " + plaintoken(token))
            .build()
        showloading()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    hideloading()
                    Toast.makeText(this@LockusersEdituserActivity, "getaccess Error " + e.message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on OkHttp's thread because reading it is I/O; only the
                // parsed result is handled on the UI thread.
                val resstring = response.body()?.string()
                runOnUiThread {
                    hideloading()
                    when (response.code()) {
                        // Groups are matched on name and users on user; the first match wins, and
                        // with no match the views stay as they are.
                        200 -> GsonBuilder().create().fromJson(resstring, mc_lockuser::class.java).links
                            .firstOrNull { (if (type == "GROUP") it.name else it.user) == name }?.let { showaccess(it) }
                        // After a refresh getaccess runs again and decrypts the newly stored
                        // token; a failed refresh shows the error and closes the screen.
                        401 -> SDUhelperclass.getnewuseraccesstoken("getaccess") { success, error ->
                            runOnUiThread {
                                if (success) getaccess()
                                else {
                                    Toast.makeText(this@LockusersEdituserActivity, error, Toast.LENGTH_LONG).show()
                                    finish()
                                }
                            }
                        }
                        else -> {
                            // Any other code closes the screen after the toast.
                            Toast.makeText(this@LockusersEdituserActivity, "getaccess Error " + response.code(), Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                }
            }
        })
    }

    /** The schedule, dates, times, weekdays and interval of a link, in the forms the pickers write. */
    fun showaccess(link: lu_activity) {
        // The interval goes through the same preference key as the interval screen's answer, so
        // showinterval puts it into keyrefreshrate.
        getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit().putString("com.gallanor.danalockde.keyintervaltemp", link.interval).commit()
        showinterval()
        // A start of "0" marks permanent access, so only the interval is shown.
        if (link.start == "0") return   // permanent
        // A non-empty weekdays string marks recurring access; an empty one marks time-limited
        // access.
        val recurring = link.weekdays != ""
        // Server times are Unix seconds and Date wants milliseconds, e.g. "1700000000" becomes
        // 1700000000000.
        val start = Date(link.start.toLong() * 1000)
        val end = Date(link.end.toLong() * 1000)
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
        val time = SimpleDateFormat("HH:mm", Locale.GERMAN)
        findViewById<Button>(R.id.btn_LU_datestart).text = date.format(start)
        findViewById<Button>(R.id.btn_LU_dateend).text = date.format(end)
        // Recurring links carry the daily window as text, used as the server sends it;
        // time-limited links take the clock times of start and end.
        findViewById<Button>(R.id.btn_LU_timestart).text = if (recurring) link.dailystart else time.format(start)
        findViewById<Button>(R.id.btn_LU_timeend).text = if (recurring) link.dailyend else time.format(end)
        for ((id, day) in weekdaybuttons) {
            // weekdays is space-separated, e.g. "mon wed" marks Monday and Wednesday; days not
            // listed are left as they were.
            if (day in link.weekdays.split(" ")) {
                weekdays.add(day)
                findViewById<ImageButton>(id).setImageResource(R.drawable.icon_weekday_active)
            }
        }
        // Called last so the views just filled become visible and enabled.
        selectschedule(if (recurring) "RECURRING" else "TIMELIMITED")
    }

    /** Shows the dates and times a schedule needs (weekdays only for RECURRING) and hides the rest. */
    fun selectschedule(schedule: String) {
        accessschedule = schedule
        for ((id, s) in listOf(R.id.txt_LU_selector_permanent to "PERMANENT", R.id.txt_LU_selector_recurring to "RECURRING",
                R.id.txt_LU_selector_timelimited to "TIMELIMITED")) {
            // Only the label of the chosen schedule gets the primary colour.
            findViewById<TextView>(id).setTextColor(resources.getColor(if (s == schedule) R.color.textColorPrimary else R.color.dana_darkgreylight))
        }
        val dayviews = listOf(R.id.btn_LU_monday, R.id.txt_LU_monday, R.id.btn_LU_tuesday, R.id.txt_LU_tuesday, R.id.btn_LU_wednesday,
            R.id.txt_LU_wednesday, R.id.btn_LU_thursday, R.id.txt_LU_thursday, R.id.btn_LU_friday, R.id.txt_LU_friday,
            R.id.btn_LU_saturday, R.id.txt_LU_saturday, R.id.btn_LU_sunday, R.id.txt_LU_sunday)
        for (id in dayviews + listOf(R.id.btn_LU_datestart, R.id.btn_LU_dateend, R.id.btn_LU_timestart, R.id.btn_LU_timeend)) {
            // RECURRING shows days, dates and times; TIMELIMITED shows dates and times; PERMANENT
            // shows none of them.
            val show = schedule == "RECURRING" || (schedule == "TIMELIMITED" && id !in dayviews)
            // Alpha 0 keeps the views' space in the layout, and disabling them stops taps on
            // buttons that cannot be seen.
            findViewById<View>(id).alpha = if (show) 1f else 0f
            findViewById<View>(id).isEnabled = show
        }
    }

    /** Checks the chosen schedule as the invite screen does, then sends it with the interval. */
    fun edituser() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        // Without a stored token it returns without a message.
        if (token.isEmpty()) return
        val datestart = findViewById<Button>(R.id.btn_LU_datestart).text.toString()
        val dateend = findViewById<Button>(R.id.btn_LU_dateend).text.toString()
        val timestart = findViewById<Button>(R.id.btn_LU_timestart).text.toString()
        val timeend = findViewById<Button>(R.id.btn_LU_timeend).text.toString()

        val postData: MutableMap<String, Any> = HashMap()
        // Sent as a string of seconds, "86400" if showinterval has not set it yet.
        postData["interval"] = keyrefreshrate ?: "86400"
        // Every body carries this fixed zone name, whatever the schedule.
        postData["timezone"] = "Europe/Copenhagen"
        // PERMANENT sends only interval and timezone, with no start or end.
        if (accessschedule != "PERMANENT") {
            // The checks run in this order and only the first problem is shown; both schedules
            // need times, because RECURRING sends them as the daily window.
            val problem = when {
                accessschedule == "RECURRING" && weekdays.isEmpty() -> R.string.noweekday
                timestart == "" || timeend == "" -> R.string.notime
                datestart == "" || dateend == "" -> R.string.nodate
                else -> null
            }
            if (problem != null) {
                Toast.makeText(this, problem, Toast.LENGTH_LONG).show()
                return
            }
            // RECURRING: whole days plus a daily window; TIMELIMITED: date and time together
            val recurring = accessschedule == "RECURRING"
            // Recurring parses dates only, so start and end fall at midnight; time-limited joins
            // each date text and time text with a space, to match dd.MM.yyyy HH:mm.
            val format = SimpleDateFormat(if (recurring) "dd.MM.yyyy" else "dd.MM.yyyy HH:mm")
            // getTime is in milliseconds; dividing by 1000 gives the Unix seconds that showaccess
            // reads back.
            val start = format.parse(if (recurring) datestart else "$datestart $timestart").time / 1000
            val end = format.parse(if (recurring) dateend else "$dateend $timeend").time / 1000
            // For RECURRING both ends are midnight, so equal start and end dates are refused and
            // the end date must be later.
            if (start >= end) {
                Toast.makeText(this, R.string.novaliddate, Toast.LENGTH_LONG).show()
                return
            }
            if (recurring) {
                // With the colon removed, the times compare as numbers: "08:30" gives 830 and
                // "17:00" gives 1700, so that window passes, while a window past midnight such as
                // 22:00 to 02:00 is refused.
                if (timestart.replace(":", "").toInt() >= timeend.replace(":", "").toInt()) {
                    Toast.makeText(this, R.string.novalidtime, Toast.LENGTH_LONG).show()
                    return
                }
                // Filtering the Sunday-first values keeps that order whatever order the days were
                // tapped in, e.g. tapping Friday and then Monday gives "mon fri".
                postData["weekdays"] = weekdaybuttons.values.filter { it in weekdays }.joinToString(" ")
                postData["dailystart"] = timestart
                postData["dailyend"] = timeend
            }
            // start and end are Longs, so JSONObject writes them as numbers, not strings.
            postData["start"] = start
            postData["end"] = end
        }

        val plaintext = plaintoken(token)
        // Groups use v3 with the name passed through Uri.encode; users use v2 with the name put
        // into the path as it is.
        val restapi = if (type == "GROUP") "$danaserver/ekey/v3/locks/$serial/groups/${Uri.encode(name)}" else "$danaserver/ekey/v2/locks/$serial/users/$name"
        val request = Request.Builder()
            .url(restapi)
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(postData as Map<*, *>).toString()))
            .addHeader("Authorization", "Bearer $plaintext")
            .build()
        showloading()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On a network failure the dialog is closed and the screen stays open for another
                // try.
                runOnUiThread { hideloading() }
            }

            override fun onResponse(call: Call, response: Response) {
                System.out.println("*_* edituser response " + response.code())
                runOnUiThread {
                    hideloading()
                    when (response.code()) {
                        // Success closes the screen and returns to the one that opened it.
                        200 -> finish()
                        // After a refresh the whole edituser runs again, so the views are read and
                        // checked anew.
                        401 -> SDUhelperclass.getnewuseraccesstoken("edituser") { success, error ->
                            runOnUiThread {
                                if (success) edituser()
                                else Toast.makeText(this@LockusersEdituserActivity, error, Toast.LENGTH_LONG).show()
                            }
                        }
                        422 -> Toast.makeText(this@LockusersEdituserActivity, R.string.userdoesnotexist, Toast.LENGTH_LONG).show()
                        else -> Toast.makeText(this@LockusersEdituserActivity, "edituser Error " + response.code(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Returns the plain bearer token from the AesCbcWithIntegrity ciphertext in preferences; each
     * request decrypts it again.
     */
    fun plaintoken(token: String): String {
        // The key text is built from the dana_blue string resource: the resource is reversed and
        // its first five characters dropped, the next five are reversed back and put after a fixed
        // prefix, and the rest is appended.
        var keystring = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
        val keyend = keystring.removeRange(0, 5)
        keystring = keystring.removeRange(5, keystring.length).reversed()
        return AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), AesCbcWithIntegrity.keys("LnzPr$keystring" + keyend))
    }

    fun showloading() {
        // A new dialog each time; it cannot be cancelled, so back cannot dismiss it while a
        // request runs.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // The isShowing check makes a second hide, or a hide before any show, do nothing.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }
}
