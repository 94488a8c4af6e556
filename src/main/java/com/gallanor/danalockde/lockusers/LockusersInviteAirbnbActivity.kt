/*
 * Lets the owner of the selected lock give a guest access to it. The guest's email and stay period
 * come in as intent extras, and the stay is pre-filled as a time-limited schedule. Pressing invite
 * starts a chain of asynchronous HTTP calls: inviteguestlink creates the guest account with a
 * random password, inviteguest posts the access schedule for the lock, and addorremovewatchuser
 * sets or clears a notification watch and then finishes the screen. Each step decrypts the stored
 * user token from shared preferences. On a 401 it asks SDUhelperclass for a new token and reruns
 * itself, and it moves UI work onto the main thread with runOnUiThread. The selector methods set
 * accessschedule, which decides which fields inviteguest checks and sends.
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity.Companion.mKeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys_selected
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.appredirect
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.firebaseserver

import kotlinx.android.synthetic.main.activity_lockusersinviteuserairbnb.*

import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Form state lives in plain fields that are shared by the click listeners and by the network
 * callbacks, which read them after each request returns.
 */
class LockusersInviteAirbnbActivity : AppCompatActivity() {

    /**
     * Key refresh interval in seconds, kept as text. onStart reads it from the keyintervaltemp
     * preference with "86400" as the default, and inviteguest sends it as interval, falling back
     * to "86400" if it is still null.
     */
    var keyrefreshrate: String? = null
    /**
     * Holds "PERMANENT", "RECURRING" or "TIMELIMITED", and only the three fun_LU_selector methods
     * write it. inviteguest treats any other value, null included, like PERMANENT.
     */
    var accessschedule: String? = null
    var nametoinvite: String? = null
    /**
     * Flags toggled by the weekday buttons. They are declared nullable but onCreate sets them to
     * false before any listener can run. inviteguest only counts a day whose flag is exactly true.
     */
    var monday: Boolean? = null
    var tuesday: Boolean? = null
    var wednesday: Boolean? = null
    var thursday: Boolean? = null
    var friday: Boolean? = null
    var saturday: Boolean? = null
    var sunday: Boolean? = null
    /**
     * Holds only the dialog from the latest showloading call, and hideloading dismisses that one.
     */
    private var progressDialog: Dialog? = null
    /**
     * Guest email, start and end, copied from the intent in onCreate. A missing extra becomes the
     * text "null" because toString is applied to the nullable result.
     */
    var airbnbinvite_email = ""
    var airbnbinvite_start = ""
    var airbnbinvite_end = ""

    var accesslevel: String? = null

    /**
     * Builds the form, wires every control and then fills it from the intent. The order matters:
     * the permanent selector runs first and settime runs last, so the screen opens in TIMELIMITED
     * mode with the stay dates shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersinviteuserairbnb)
        // The allow-remote row is hidden and its switch disabled, so the remote value that
        // inviteguest reads is whatever checked state the switch has from the layout.
        btn_LU_allowremote.alpha = 0.toFloat();
        switch_LU_allowremote.isEnabled = false
        switch_LU_allowremote.alpha = 0.toFloat();
        btn_LU_allowremote_linebreak.alpha = 0.toFloat();
        if ("pelratro" != "gerdalock")
        {
            // Only the header text gets the font loaded from assets.
            val font = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            lockusersinviteuser_header.setTypeface(font)
        }
        // Start and end must be epoch seconds written as digits, because settime converts them
        // with toLong and throws NumberFormatException on anything else.
        airbnbinvite_email = intent.getStringExtra("airbnbinvite_email").toString()
        airbnbinvite_start = intent.getStringExtra("airbnbinvite_start").toString()
        airbnbinvite_end = intent.getStringExtra("airbnbinvite_end").toString()
        txt_airbnbusername.setText(airbnbinvite_email)
        // Removes the temp keys left by an earlier invite flow, so onStart falls back to its
        // defaults instead of showing old choices.
        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.remove("com.gallanor.danalockde.keyintervaltemp")
        editor.remove("com.gallanor.danalockde.accessleveltemp")
        editor.remove("com.gallanor.danalockde.nametoinvitetemp")
        editor.remove("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER")
        editor.commit()

        btn_back_lockusersinviteuser.setOnClickListener {
            finish()
        }
        // Invite only starts the request chain. The schedule fields are read later, inside
        // inviteguest, after the account exists, and the non-cancelable loading dialog covers the
        // form in between.
        btn_LU_invite.setOnClickListener {
            inviteguestlink()
        }
        // The icon and the label of each schedule option share one handler, so tapping either one
        // selects that mode.
        btn_LU_selector_permanent.setOnClickListener { fun_LU_selector_permanent() }
        txt_LU_selector_permanent.setOnClickListener {  fun_LU_selector_permanent() }
        btn_LU_selector_recurring.setOnClickListener {  fun_LU_selector_recurring() }
        txt_LU_selector_recurring.setOnClickListener {  fun_LU_selector_recurring() }
        btn_LU_selector_timelimited.setOnClickListener {  fun_LU_selector_timelimited() }
        txt_LU_selector_timelimited.setOnClickListener {  fun_LU_selector_timelimited() }

        monday = false
        tuesday = false
        wednesday = false
        thursday = false
        friday = false
        saturday = false
        sunday = false
        // Each day button flips its flag and swaps its icon in the same branch, which keeps the
        // flag and the icon in step. These buttons are enabled only in RECURRING mode.
        btn_LU_monday.setOnClickListener {
            if(monday == false) {
                monday = true
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_active) }
            else {
                monday = false
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_tuesday.setOnClickListener {
            if(tuesday == false) {
                tuesday = true
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_active) }
            else {
                tuesday = false
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_wednesday.setOnClickListener {
            if(wednesday == false) {
                wednesday = true
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_active) }
            else {
                wednesday = false
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_thursday.setOnClickListener {
            if(thursday == false) {
                thursday = true
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_active) }
            else {
                thursday = false
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_friday.setOnClickListener {
            if(friday == false) {
                friday = true
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_active) }
            else {
                friday = false
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_saturday.setOnClickListener {
            if(saturday == false) {
                saturday = true
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_active) }
            else {
                saturday = false
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_sunday.setOnClickListener {
            if(sunday == false) {
                sunday = true
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_active) }
            else {
                sunday = false
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        // One Calendar backs all four pickers. A chosen date or time is written into it, and every
        // picker opens at its current fields, so picking the end date also moves where the start
        // picker next opens.
        val cal = Calendar.getInstance()
        // Writes the date as dd.MM.yyyy, the same pattern inviteguest parses back. The button text
        // is the only place the chosen date is kept.
        val datePicker = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)
            val myFormat = "dd.MM.yyyy"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_datestart.setText(sdf.format(cal.time))
        }
        btn_LU_datestart.setOnClickListener { v ->
            DatePickerDialog(
                this, datePicker, cal[Calendar.YEAR], cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH]
            ).show()
        }
        // The end-date picker writes into the same shared Calendar as the start picker, then
        // formats to btn_LU_dateend with the same pattern.
        val datePickerend = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)
            val myFormat = "dd.MM.yyyy"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_dateend.setText(sdf.format(cal.time))
        }
        btn_LU_dateend.setOnClickListener { v ->
            DatePickerDialog(
                this, datePickerend, cal[Calendar.YEAR], cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH]
            ).show()
        }
        // Writes the time as 24-hour HH:mm, which matches the true 24-hour flag given to
        // TimePickerDialog and the parsing in inviteguest.
        val timePicker = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
            cal.set(Calendar.MINUTE, minute)
            val format = "HH:mm"
            val sdf = SimpleDateFormat(format, Locale.GERMAN)
            btn_LU_timestart.setText(sdf.format(cal.time))
        }
        btn_LU_timestart.setOnClickListener {
            TimePickerDialog(
                this, timePicker,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true
            ).show()
        }
        val timePickerend = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
            cal.set(Calendar.MINUTE, minute)
            val format = "HH:mm"
            val sdf = SimpleDateFormat(format, Locale.GERMAN)
            btn_LU_timeend.setText(sdf.format(cal.time))
        }
        btn_LU_timeend.setOnClickListener {
            TimePickerDialog(
                this, timePickerend,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true
            ).show()
        }

        // Applied first only to set the initial visibility. settime below switches the mode to
        // time-limited.
        fun_LU_selector_permanent()
        // Stores the current interval under keyintervaltemp before the interval screen opens. When
        // this screen returns to the foreground, onStart reads that key again and refreshes both
        // keyrefreshrate and its label.
        btn_LU_keyinterval.setOnClickListener {
            if(keyrefreshrate != null)
            {
                val editor = settings.edit()
                editor.putString("com.gallanor.danalockde.keyintervaltemp", keyrefreshrate)
                editor.commit()
            }
            val intent = Intent(this, LockusersKeyIntervalActivity::class.java)
            this@LockusersInviteAirbnbActivity.startActivity(intent)
        }

        // Runs after the listeners are attached, so its text values are what the form shows first.
        settime()

    }

    /**
     * Pre-fills a time-limited stay from the intent extras. Seconds are multiplied by 1000 into
     * the milliseconds that Date expects, so 86400 becomes 86400000, and the result is formatted
     * as dd.MM.yyyy in the device's default time zone. The daily times are always set to 08:00 and
     * 20:00, whatever the extras hold. Only the button texts change, not the shared Calendar, so
     * the pickers still open at its own fields.
     */
    fun settime()
    {
        fun_LU_selector_timelimited()
        var myFormat = "dd.MM.yyyy"
        var sdf = SimpleDateFormat(myFormat)
        var formatdate = sdf.format(Date(airbnbinvite_start.toLong()*1000))
        btn_LU_datestart.setText(formatdate)
        btn_LU_timestart.setText("08:00")
        formatdate = sdf.format(Date(airbnbinvite_end.toLong()*1000))
        btn_LU_dateend.setText(formatdate)
        btn_LU_timeend.setText("20:00")
    }

    /**
     * Runs on the first start and again on every return, for example from the interval screen. It
     * re-reads keyrefreshrate and shows its label: 900 seconds maps to interval_15min, 3600 to
     * interval_1hour and 604800 to interval_1week. A value outside the seven listed leaves the
     * label as it was.
     */
    override fun onStart() {
        super.onStart()
        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        keyrefreshrate = settings.getString("com.gallanor.danalockde.keyintervaltemp", "86400")
        if(keyrefreshrate == "900") btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_15min))
        else if(keyrefreshrate == "3600") btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1hour))
        else if(keyrefreshrate == "86400") btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_24hours))
        else if(keyrefreshrate == "604800") btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1week))
        else if(keyrefreshrate == "2678400") btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1month))
        else if(keyrefreshrate == "16070400") btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_6month))
        else if(keyrefreshrate == "31536000") btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1year))


        // Warns when the lock list is empty. inviteguest repeats this check and stops there.
        if (rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            val rVKey = rVkeys[rVkeys_selected]
            var cutIDinput = rVKey
            mKeys.forEach {
                if (it.deviceId.toUpperCase() == cutIDinput.toUpperCase()) {
                    if (it.type == DLKey.DLKeyType.V3) {
                    } else {
                    }
                }
            }
        }


    }

    /**
     * Hides and disables every date, weekday and time control, because a permanent key sends no
     * dates or times. The weekday flags and button texts keep their values while hidden.
     */
    fun fun_LU_selector_permanent()
    {
        accessschedule= "PERMANENT"
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        btn_LU_datestart.alpha = 0.toFloat();
        btn_LU_datestart.isEnabled = false
        btn_LU_dateend.alpha = 0.toFloat();
        btn_LU_dateend.isEnabled = false
        btn_LU_monday.alpha = 0.toFloat();
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0.toFloat();
        btn_LU_tuesday.alpha = 0.toFloat();
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0.toFloat();
        btn_LU_wednesday.alpha = 0.toFloat();
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0.toFloat();
        btn_LU_thursday.alpha = 0.toFloat();
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0.toFloat();
        btn_LU_friday.alpha = 0.toFloat();
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0.toFloat();
        btn_LU_saturday.alpha = 0.toFloat();
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0.toFloat();
        btn_LU_sunday.alpha = 0.toFloat();
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0.toFloat();
        btn_LU_timestart.alpha = 0.toFloat();
        btn_LU_timestart.isEnabled = false
        btn_LU_timeend.alpha = 0.toFloat();
        btn_LU_timeend.isEnabled = false
    }
    /**
     * Enables all date, weekday and time controls. In this mode inviteguest requires at least one
     * weekday, both dates and both daily times.
     */
    fun fun_LU_selector_recurring()
    {
        accessschedule = "RECURRING"
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        btn_LU_datestart.alpha = 1.toFloat();
        btn_LU_datestart.isEnabled = true
        btn_LU_dateend.alpha = 1.toFloat();
        btn_LU_dateend.isEnabled = true
        btn_LU_monday.alpha = 1.toFloat();
        btn_LU_monday.isEnabled = true
        txt_LU_monday.alpha = 1.toFloat();
        btn_LU_tuesday.alpha = 1.toFloat();
        btn_LU_tuesday.isEnabled = true
        txt_LU_tuesday.alpha = 1.toFloat();
        btn_LU_wednesday.alpha = 1.toFloat();
        btn_LU_wednesday.isEnabled = true
        txt_LU_wednesday.alpha = 1.toFloat();
        btn_LU_thursday.alpha = 1.toFloat();
        btn_LU_thursday.isEnabled = true
        txt_LU_thursday.alpha = 1.toFloat();
        btn_LU_friday.alpha = 1.toFloat();
        btn_LU_friday.isEnabled = true
        txt_LU_friday.alpha = 1.toFloat();
        btn_LU_saturday.alpha = 1.toFloat();
        btn_LU_saturday.isEnabled = true
        txt_LU_saturday.alpha = 1.toFloat();
        btn_LU_sunday.alpha = 1.toFloat();
        btn_LU_sunday.isEnabled = true
        txt_LU_sunday.alpha = 1.toFloat();
        btn_LU_timestart.alpha = 1.toFloat();
        btn_LU_timestart.isEnabled = true
        btn_LU_timeend.alpha = 1.toFloat();
        btn_LU_timeend.isEnabled = true
    }
    /**
     * Shows the dates and times but hides the weekdays. inviteguest joins each date with its time
     * into a single start and a single end instant and ignores the weekday flags here.
     */
    fun fun_LU_selector_timelimited()
    {
        accessschedule = "TIMELIMITED"
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        btn_LU_datestart.alpha = 1.toFloat();
        btn_LU_datestart.isEnabled = true
        btn_LU_dateend.alpha = 1.toFloat();
        btn_LU_dateend.isEnabled = true
        btn_LU_monday.alpha = 0.toFloat();
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0.toFloat();
        btn_LU_tuesday.alpha = 0.toFloat();
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0.toFloat();
        btn_LU_wednesday.alpha = 0.toFloat();
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0.toFloat();
        btn_LU_thursday.alpha = 0.toFloat();
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0.toFloat();
        btn_LU_friday.alpha = 0.toFloat();
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0.toFloat();
        btn_LU_saturday.alpha = 0.toFloat();
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0.toFloat();
        btn_LU_sunday.alpha = 0.toFloat();
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0.toFloat();
        btn_LU_timestart.alpha = 1.toFloat();
        btn_LU_timestart.isEnabled = true
        btn_LU_timeend.alpha = 1.toFloat();
        btn_LU_timeend.isEnabled = true
    }


    /**
     * Creates the guest account by posting a fresh random password with role "U" to the users path
     * for airbnbinvite_email. On 200 it passes the same password to inviteguest with createlink
     * true, so the password can go into the invitation email. With an empty stored username or
     * token it returns without any request or message. On 401 it refreshes the token and reruns
     * from the start, which draws a new password; any other code shows a toast.
     */
    fun inviteguestlink()
    {
        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var usernameI = settings.getString("com.gallanor.danalockde.userusername","") ?: ""
        if(usernameI.length > 0)
        {
            var usertokenI = settings.getString("com.gallanor.danalockde.usertoken","") ?: ""
            if(usertokenI.length > 0)
            {
                // the token key is assembled from the reversed dana_blue resource
                val danablue = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                // The stored token is encrypted. It is decrypted with keys built from the resource
                // string and then sent as a bearer token.
                val keys = AesCbcWithIntegrity.keys("LnzPr" + danablue.removeRange(5, danablue.length).reversed() + danablue.removeRange(0, 5))
                usertokenI = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertokenI), keys)


                // The callback below captures guestpw, so the password sent to the server is the
                // same one that later goes into the invitation email.
                var guestpw = generateRandomString(9)  //Random Password


                val jsonObject = mapOf(
                    "password" to guestpw,
                    "role" to "U")


                val jsonObjectString = JSONObject(jsonObject).toString()

                val body: RequestBody =
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        jsonObjectString
                    )

                // danaserver is the prefix for the account path that is built from the guest
                // email.
                val url = danaserver + "/ekey/v2/users/" + airbnbinvite_email


                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + usertokenI)
                    .build()

                // Shown just before the request is queued. Each callback branch calls hideloading.
                showloading()



                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    override fun onResponse(call: Call, response: Response?) {
                        hideloading()

                        // Token expired: SDUhelperclass is asked for a new one, and on success the
                        // method runs again, reading the token from preferences afresh. On failure
                        // the error text is shown.
                        if(response?.code() == 401)
                        {
                            SDUhelperclass.getnewuseraccesstoken("inviteguestlink")
                            {
                                success, error ->
                                runOnUiThread {
                                    //stuff that updates ui
                                    if(success)
                                    {
                                        inviteguestlink()
                                    }
                                    else
                                    {
                                        Toast.makeText(this@LockusersInviteAirbnbActivity, "inviteguestlink " + error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                        else if(response?.code() == 200)
                        {
                            // The body is read and dropped. Only the status code decides the next
                            // step.
                            response?.body()?.string().toString()
                            runOnUiThread {
                                //stuff that updates ui
                                inviteguest(airbnbinvite_email.toString(),guestpw,true)
                            }
                        }
                        else
                        {
                            runOnUiThread {
                                //stuff that updates ui
                                Toast.makeText(this@LockusersInviteAirbnbActivity, "inviteguestlink Error " + response?.code(), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })


            }
        }
    }

    /**
     * Gives the guest named name access to the selected lock, using the schedule on screen, by
     * posting to the lock's users path. All checks run before the request: a failing check shows a
     * toast and returns, so no loading dialog appears. After a 200 it registers the watch through
     * addorremovewatchuser. When createlink is true it also opens an email chooser that carries
     * the redirect link and password.
     */
    fun inviteguest(name:String,password:String,createlink:Boolean)
    {
        if (rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        // rVkeys_selected indexes the lock list. The chosen lock id goes into the URL and into the
        // later watch request.
        val rVKey = rVkeys[rVkeys_selected]


        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var usernameI = settings.getString("com.gallanor.danalockde.userusername","") ?: ""
        if(usernameI.length > 0)
        {
            var usertokenI = settings.getString("com.gallanor.danalockde.usertoken","") ?: ""
            if(usertokenI.length > 0)
            {
                // the token key is assembled from the reversed dana_blue resource
                val danablue = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keys = AesCbcWithIntegrity.keys("LnzPr" + danablue.removeRange(5, danablue.length).reversed() + danablue.removeRange(0, 5))
                usertokenI = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertokenI), keys)


                // The notify and remote switches go into the JSON as 1 or 0.
                val guestnotification = switch_LU_notifyme.isChecked
                val guestremote = switch_LU_allowremote.isChecked
                // Falls back to the same 24-hour default that onStart uses when no interval was
                // read.
                var guestinterval = keyrefreshrate ?: "86400"



                var jsonObject= JSONObject();
                // RECURRING sends weekdays, daily start and end times, and a date range.
                if(accessschedule == "RECURRING")
                {
                    // Days are appended in a fixed Sunday-to-Saturday order, each followed by a
                    // space. For example, Friday and Sunday selected give "sun fri ", and the
                    // trailing space is cut below to give "sun fri".
                    var weekdays = ""
                    if(sunday == true) weekdays += "sun "
                    if(monday == true) weekdays += "mon "
                    if(tuesday == true) weekdays += "tue "
                    if(wednesday == true) weekdays += "wed "
                    if(thursday == true) weekdays += "thu "
                    if(friday == true) weekdays += "fri "
                    if(saturday == true) weekdays += "sat "

                    // No day selected is rejected before any other check.
                    if(weekdays == "")
                    {
                        Toast.makeText(this, R.string.noweekday, Toast.LENGTH_LONG).show()
                        return
                    }
                    weekdays = weekdays.substring(0,weekdays.length - 1) //Remove whitespace

                    val dailystarttime = btn_LU_timestart.text
                    if(dailystarttime == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    }

                    val dailyendtime = btn_LU_timeend.text
                    if(dailyendtime == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    }

                    // Dates are parsed as midnight in the device's time zone and sent as epoch
                    // seconds.
                    val myFormat = "dd.MM.yyyy"
                    val sdf = SimpleDateFormat(myFormat)

                    if(btn_LU_datestart.text.toString() == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    }
                    if(btn_LU_dateend.text.toString() == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    }
                    val datestart = sdf.parse(btn_LU_datestart.text.toString()).time / 1000L
                    val dateend = sdf.parse(btn_LU_dateend.text.toString()).time / 1000L

                    // The end date must be strictly later, so using the same day for start and end
                    // is rejected.
                    if(datestart >= dateend)
                    {
                        Toast.makeText(this, R.string.novaliddate, Toast.LENGTH_LONG).show()
                        return
                    }

                    // HH:mm becomes a number by dropping the colon, so "08:00" gives 800 and
                    // "20:00" gives 2000, and numeric order then matches clock order. Text that
                    // fails to parse leaves 0 and only prints the error.
                    var dailystartint = 0
                    var dailyendint = 0
                    try
                    {
                        dailystartint = Integer.parseInt(dailystarttime.toString().replace(":",""))
                    }
                    catch (e: NumberFormatException)
                    {
                        println("Could not parse $e");
                    }
                    try
                    {
                        dailyendint = Integer.parseInt(dailyendtime.toString().replace(":",""))
                    }
                    catch (e: NumberFormatException)
                    {
                        println("Could not parse $e");
                    }
                    // Equal times are rejected too, so the daily window must end later on the same
                    // day. For example, 22:00 to 06:00 compares 2200 with 600 and is refused.
                    if(dailystartint >= dailyendint)
                    {
                        Toast.makeText(this, R.string.novalidtime, Toast.LENGTH_LONG).show()
                        return
                    }

                    // The daily times go out as their HH:mm text and the dates as seconds. The
                    // timezone field is the constant Europe/Copenhagen in all three modes.
                    jsonObject = JSONObject(mapOf(
                        "watch" to (if(guestnotification) 1 else 0),
                        "remote" to (if(guestremote) 1 else 0),
                        "interval" to guestinterval,
                        "weekdays" to weekdays,
                        "dailystart" to dailystarttime,
                        "dailyend" to dailyendtime,
                        "start" to datestart,
                        "end" to dateend,
                        "timezone" to "Europe/Copenhagen"))
                }
                else if(accessschedule == "TIMELIMITED")
                {
                    // TIMELIMITED needs both dates and both times, and each missing one gets its
                    // own toast.
                    if(btn_LU_datestart.text.toString() == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    }
                    if(btn_LU_dateend.text.toString() == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    }

                    val timestart = btn_LU_timestart.text.toString()
                    if(timestart == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    }
                    val timeend = btn_LU_timeend.text.toString()
                    if(timeend == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    }


                    // Joining each date with its time, for example the date text plus " 08:00",
                    // lets a single parse give the exact instant, which is then divided by 1000
                    // into seconds.
                    val myFormat = "dd.MM.yyyy HH:mm"
                    val sdf = SimpleDateFormat(myFormat)

                    val datetimestart = btn_LU_datestart.text.toString() + " " + btn_LU_timestart.text.toString()
                    val datetimeend = btn_LU_dateend.text.toString() + " " + btn_LU_timeend.text.toString()
                    val datestart = sdf.parse(datetimestart).time / 1000L
                    val dateend = sdf.parse(datetimeend).time / 1000L
                    // The end instant must be strictly after the start, including within the same
                    // day.
                    if(datestart >= dateend)
                    {
                        Toast.makeText(this, R.string.novaliddate, Toast.LENGTH_LONG).show()
                        return
                    }
                    jsonObject = JSONObject(mapOf(
                        "watch" to (if(guestnotification) 1 else 0),
                        "remote" to (if(guestremote) 1 else 0),
                        "interval" to guestinterval,
                        "start" to datestart,
                        "end" to dateend,
                        "timezone" to "Europe/Copenhagen"))
                }
                else   //"PERMANENT"
                {
                    // PERMANENT, and any unexpected accessschedule value, sends only notify,
                    // remote, interval and time zone.
                    jsonObject = JSONObject(mapOf(
                        "watch" to (if(guestnotification) 1 else 0),
                        "remote" to (if(guestremote) 1 else 0),
                        "interval" to guestinterval,
                        "timezone" to "Europe/Copenhagen"))
                }


                val jsonObjectString = jsonObject.toString()


                val body: RequestBody =
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        jsonObjectString
                    )

                // The lock id and the guest name form the path, and the schedule JSON is the body.
                val url = danaserver + "/ekey/v2/locks/" + rVKey + "/users/" + name


                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + usertokenI)
                    .build()

                showloading()



                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    override fun onResponse(call: Call, response: Response?) {
                        hideloading()

                        // On 401 the method reruns with the same name, password and createlink, so
                        // the email still carries the password that the account was created with.
                        if(response?.code() == 401)
                        {
                            SDUhelperclass.getnewuseraccesstoken("inviteguest")
                            {
                                    success, error ->
                                runOnUiThread {
                                    //stuff that updates ui
                                    if(success)
                                    {
                                        inviteguest(name,password,createlink)
                                    }
                                    else
                                    {
                                        Toast.makeText(this@LockusersInviteAirbnbActivity, "inviteguest " + error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                        else if(response?.code() == 422)
                        {
                            // A 422 is reported as userdoesnotexist, and the chain stops there.
                            runOnUiThread {
                                //stuff that updates ui
                                Toast.makeText(this@LockusersInviteAirbnbActivity, R.string.userdoesnotexist, Toast.LENGTH_LONG).show()
                            }
                        }
                        else if(response?.code() == 200)
                        {
                            response?.body()?.string().toString()
                            // On success the watch request starts first. Its callback finishes the
                            // screen, whatever the result.
                            runOnUiThread {
                                //stuff that updates ui
                                addorremovewatchuser(rVKey as String,name)


                                if(createlink)
                                {
                                    // The mailto intent is addressed to the guest. The body is the
                                    // airbnbinvite text, a space, appredirect, the email, "&%20"
                                    // and the password. The chooser lets the user pick a mail app,
                                    // and the later finish closes only this screen.
                                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", name, null))
                                    intent.putExtra(Intent.EXTRA_EMAIL, name)
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.airbnbinvitesubject))
                                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.airbnbinvite) + " " +appredirect + name + "&%20" + password)
                                    startActivity(Intent.createChooser(intent, "Send email..."))
                                }
                            }
                        }
                        else
                        {
                            // Any other status shows its code in a toast, and the screen stays
                            // open.
                            runOnUiThread {
                                //stuff that updates ui
                                Toast.makeText(this@LockusersInviteAirbnbActivity, "inviteguest Error " + response?.code(), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })


            }
        }
    }



    fun addorremovewatchuser(serial:String,name:String)
    {
        var guestnotification = switch_LU_notifyme.isChecked
        var removestring = "watchuser"
        if(guestnotification) removestring = "watchuser" else removestring = "removewatchuser"


        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var usernameI = settings.getString("com.gallanor.danalockde.userusername","") ?: ""
        if(usernameI.length > 0)
        {
            var usertokenI = settings.getString("com.gallanor.danalockde.usertoken","") ?: ""
            if(usertokenI.length > 0)
            {
                // the token key is assembled from the reversed dana_blue resource
                val danablue = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keys = AesCbcWithIntegrity.keys("LnzPr" + danablue.removeRange(5, danablue.length).reversed() + danablue.removeRange(0, 5))
                usertokenI = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertokenI), keys)

                val parameter_usertowatch = name.replace(".","%2E")
                val parameter_username = usernameI.replace(".","%2E")
                val parameter_usertowatchupperCase = parameter_usertowatch.toUpperCase()
                val parameter_usernameupperCase = parameter_username.toUpperCase()

                val jsonObject= mapOf(
                    "lock" to serial,
                    "usertowatch" to parameter_usertowatchupperCase,
                    "username" to parameter_usernameupperCase,
                    "token" to usertokenI,
                    "usertowatchalias" to name
                )
                val jsonObjectString = JSONObject(jsonObject).toString()

                val body: RequestBody =
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        jsonObjectString
                    )

                // removestring is appended straight to firebaseserver, with no separator added
                // here.
                val url = firebaseserver + removestring

                // This request has no Authorization header. The decrypted token travels in the
                // JSON body instead.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                showloading()

                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            //stuff that updates ui
                            hideloading()
                            finish() //Go back to last activity
                        }
                    }
                    override fun onResponse(call: Call, response: Response?) {
                        if(response != null)
                        {
                            // The body is read only to consume it. The status code is not checked.
                            response.body()?.string()
                        }
                        runOnUiThread {
                            //stuff that updates ui
                            hideloading()
                            finish() //Go back to last activity
                        }
                    }
                })

            }
        }
    }


    /**
     * Each call builds a new non-cancelable dialog with the progress_dialog style and a
     * transparent window background, then replaces the stored reference. Callers pair each call
     * with one hideloading.
     */
    fun showloading()
    {
        progressDialog = Dialog(this, R.style.progress_dialog);
        progressDialog!!.setContentView(R.layout.dialog);
        progressDialog?.setCancelable(false);
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog?.show();
    }
    /**
     * Does nothing when no dialog was ever created or the current one is no longer showing.
     */
    fun hideloading()
    {
        if (progressDialog != null && progressDialog!!.isShowing()) {
            progressDialog?.dismiss();
        }
    }

    fun isEmailValid(email: String): Boolean {
        val regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
        val pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
        return pattern.matcher(email).matches();
    }

    /**
     * Draws each character from SecureRandom out of a 60-character alphabet with no lowercase l
     * and no uppercase I. nextInt(60) picks an index from 0 to 59, which covers the whole
     * alphabet.
     */
    fun generateRandomString(lenght:Int): String {
        val random = SecureRandom()
        var randomtoken=""
        for (i in 0..lenght)
        {
            randomtoken += "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ0123456789"[random.nextInt(60)]
        }
        return randomtoken
    }
}
