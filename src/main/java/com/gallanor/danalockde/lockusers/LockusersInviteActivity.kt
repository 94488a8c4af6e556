/*
 * Builds the screen that grants someone access to the currently selected lock, then sends that
 * grant to the server with OkHttp. onCreate wires the controls once and clears the temporary
 * selection keys in the "myprefs" SharedPreferences. onStart runs again each time the screen comes
 * back into view; it reads the key interval, invitee name and access level from those keys and
 * shows or hides rows to match. The invite button picks one of five flows from accesslevel: guest
 * link, existing guest, known admin, new admin or group. Each flow decrypts the stored user token
 * into a Bearer token and posts JSON asynchronously. On a 401 it asks SDUhelperclass for a new
 * access token and repeats itself; guest and admin grants then post a watch or unwatch request
 * before the screen closes.
 */
package com.gallanor.danalockde.lockusers

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.appredirect
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.emaildomain
import com.gallanor.danalockde.firebaseserver

import kotlinx.android.synthetic.main.activity_lockusersinviteuser.*

import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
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
 * Holds the selections that onStart restores and the click handlers change, so the invite methods
 * read their input from these fields and from the visible controls, not from parameters.
 */
class LockusersInviteActivity : AppCompatActivity() {
    /**
     * Key refresh interval in seconds, as a decimal string. onStart fills it from preferences with
     * "86400" as the default. The invite methods fall back to the same value if it is still null.
     */
    var keyrefreshrate: String? = null
    /**
     * Account or group name chosen for the invite. onStart sets it, and it stays "" when nothing
     * has been stored. It is used by inviteexistingguest, inviteknownadmin and invitegroup, which
     * treat "" as "nothing chosen".
     */
    var nametoinvite: String? = null
    /**
     * One of GUESTWITHACCOUNT, GUESTWITHOUTACCOUNT, KNOWNADMIN, NEWADMIN or GROUP, set only in
     * onStart. It selects both the name picker screen and the invite flow. While it is null,
     * neither button does anything.
     */
    var accesslevel: String? = null
    /**
     * PERMANENT, RECURRING or TIMELIMITED, set only by the three fun_LU_selector_* methods. The
     * invite methods treat any other value, including null, the same as permanent.
     */
    var accessschedule: String? = null
    /**
     * The seven weekday flags start as null and are set to false in onCreate. Readers compare them
     * with == true, so a null flag counts as not selected.
     */
    var monday : Boolean? = null
    var tuesday : Boolean? = null
    var wednesday: Boolean? = null
    var thursday: Boolean? = null
    var friday: Boolean? = null
    var saturday: Boolean? = null
    var sunday: Boolean? = null
    /**
     * Dialog most recently created by showloading. hideloading dismisses only this instance.
     */
    private var progressDialog: Dialog? = null

    /**
     * Preference keys for the temporary invite selections. onStart reads all four, the key
     * interval button writes KEYREFRESHRATE, and onCreate removes all four, so a new screen starts
     * from the defaults.
     */
    internal  class CONST {
        companion object {
            const val KEYREFRESHRATE = "com.gallanor.danalockde.keyintervaltemp"
            const val ACCESSLEVEL = "com.gallanor.danalockde.accessleveltemp"
            const val NAMETOINVITE = "com.gallanor.danalockde.nametoinvitetemp"
            /**
             * Read only when NAMETOINVITE holds the placeholder "DUMMY.USER"; in that case it
             * carries the name that is actually shown and used.
             */
            const val NAMETOINVITE_DUMMYUSER = "com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER"
        }
    }

    /**
     * Sets up the layout, clears the leftover selections and attaches every listener. The
     * access-level dependent layout is left to onStart, which runs after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersinviteuser)
        // The allow-remote row is made invisible and its switch disabled. The user therefore
        // cannot change the isChecked value that inviteguest and inviteadmin send as "remote".
        btn_LU_allowremote.alpha = 0f
        switch_LU_allowremote.isEnabled = false
        switch_LU_allowremote.alpha = 0f
        btn_LU_allowremote_linebreak.alpha = 0f
        if ("pelratro" != "gerdalock")         {
            // Loads the header font from the app assets on every creation.
            val custom_font = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            lockusersinviteuser_header.typeface = custom_font
        }
        // Removes the selections a previous visit left behind, so onStart falls back to the level,
        // name and interval defaults.
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.remove(CONST.KEYREFRESHRATE)
        editor.remove(CONST.ACCESSLEVEL)
        editor.remove(CONST.NAMETOINVITE)
        editor.remove(CONST.NAMETOINVITE_DUMMYUSER)
        // commit writes synchronously, so the removals are complete before onStart reads the same
        // keys.
        editor.commit()
        btn_back_lockusersinviteuser.setOnClickListener {
            finish()
        }
        // Opens the access level screen. The level is read back from ACCESSLEVEL in onStart when
        // this screen becomes visible again.
        btn_LU_accesslevel.setOnClickListener {
            val intent = Intent(this, LockusersAccesslevelActivity::class.java)
            startActivity(intent)
        }
        // The picker opened depends on the current level. GUESTWITHOUTACCOUNT and NEWADMIN open
        // nothing, and onStart also disables this row for those two levels.
        btn_LU_nametoinvite.setOnClickListener {
            if(accesslevel == "GUESTWITHACCOUNT")  {
                val intent = Intent(this, LockusersGuestsindomainActivity::class.java)
                startActivity(intent)
            }
            else if(accesslevel == "KNOWNADMIN") {
                val intent = Intent(this, LockusersAdminsindomainActivity::class.java)
                startActivity(intent)
            }
            else if(accesslevel == "GROUP") {
                val intent = Intent(this, LockusersGroupsindomainActivity::class.java)
                startActivity(intent)
            }
        }
        // Chooses the invite flow from the level resolved in onStart. If onStart stopped early
        // because no lock is listed, accesslevel may still be null and no branch runs.
        btn_LU_invite.setOnClickListener {
            if(accesslevel == "GUESTWITHACCOUNT") {
                inviteexistingguest()
            }
            else if(accesslevel == "GUESTWITHOUTACCOUNT") {
                inviteguestlink()
            }
            else if(accesslevel == "KNOWNADMIN") {
                inviteknownadmin()
            }
            else if(accesslevel == "NEWADMIN")
            {
                invitenewadmin()
            }
            else if(accesslevel == "GROUP")
            {
                invitegroup()
            }
        }
        // The selector icon and its label call the same method, so each schedule can be chosen by
        // tapping either one.
        btn_LU_selector_permanent.setOnClickListener {
            fun_LU_selector_permanent()
        }
        txt_LU_selector_permanent.setOnClickListener {
            fun_LU_selector_permanent()
        }
        btn_LU_selector_recurring.setOnClickListener {
            fun_LU_selector_recurring()
        }
        txt_LU_selector_recurring.setOnClickListener {
            fun_LU_selector_recurring()
        }
        btn_LU_selector_timelimited.setOnClickListener {
            fun_LU_selector_timelimited()
        }
        txt_LU_selector_timelimited.setOnClickListener {
            fun_LU_selector_timelimited()
        }
        // Starts with no weekday selected. A RECURRING invite refuses to send until at least one
        // day is switched on.
        monday = false
        tuesday = false
        wednesday = false
        thursday = false
        friday = false
        saturday = false
        sunday = false
        // Each weekday button flips its flag and swaps the icon. The flags are read only in the
        // RECURRING branches of inviteguest and invitegroup, where they become the weekdays
        // string.
        btn_LU_monday.setOnClickListener {
            if(monday == false) {
                monday = true
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_active)
            }
            else   {
                monday = false
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_tuesday.setOnClickListener {
            if(tuesday == false) {
                tuesday = true
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_active)
            }
            else   {
                tuesday = false
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_wednesday.setOnClickListener {
            if(wednesday == false) {
                wednesday = true
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_active)
            }
            else   {
                wednesday = false
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_thursday.setOnClickListener {
            if(thursday == false) {
                thursday = true
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_active)
            }
            else   {
                thursday = false
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_friday.setOnClickListener {
            if(friday == false) {
                friday = true
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_active)
            }
            else   {
                friday = false
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_saturday.setOnClickListener {
            if(saturday == false) {
                saturday = true
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_active)
            }
            else   {
                saturday = false
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_sunday.setOnClickListener {
            if(sunday == false) {
                sunday = true
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_active)
            }
            else   {
                sunday = false
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        // One Calendar backs all four pickers. Each dialog therefore opens at the date or time
        // last picked in any of them, and picking a time keeps the date already held in the
        // calendar.
        val myCalendar = Calendar.getInstance()
        // Stores the picked date in the shared calendar and writes it as text on the start-date
        // button.
        val datestart = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // The button text is the only record of the chosen date. The invite methods parse it
            // back with the same dd.MM.yyyy pattern, so this format and those parse patterns must
            // stay in step.
            val myFormat = "dd.MM.yyyy"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_datestart.text = sdf.format(myCalendar.getTime())
        }
        // The dialog opens at the calendar's current date, which after a first pick is that pick
        // rather than today.
        btn_LU_datestart.setOnClickListener {
            DatePickerDialog(this,
                datestart,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        // Same steps as datestart but for the end-date button. It changes the same calendar, so
        // the next start-date dialog opens at this date.
        val dateend = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val myFormat = "dd.MM.yyyy"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_dateend.text = sdf.format(myCalendar.getTime())
        }
        btn_LU_dateend.setOnClickListener {
            DatePickerDialog(this,
                dateend,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        // The time dialogs run in 24-hour mode and are formatted as HH:mm, so five past nine in
        // the evening shows as "21:05". The invite methods remove the colon from this text to
        // compare times as numbers.
        val timestart = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            myCalendar.set(Calendar.MINUTE, minute)
            val myFormat = "HH:mm"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_timestart.text = sdf.format(myCalendar.getTime())
        }
        // Opens at the hour and minute held by the shared calendar, which may come from the
        // end-time picker.
        btn_LU_timestart.setOnClickListener {
            TimePickerDialog(this,
                timestart,
                myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show()
        }
        // Writes the end-time button. Like the start listener it only changes the calendar's hour
        // and minute.
        val timeend = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            myCalendar.set(Calendar.MINUTE, minute)
            val myFormat = "HH:mm"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_timeend.text = sdf.format(myCalendar.getTime())
        }
        btn_LU_timeend.setOnClickListener {
            TimePickerDialog(this,
                timeend,
                myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show()
        }
        // Every new screen starts on the permanent schedule, with the date, weekday and time
        // controls hidden.
        fun_LU_selector_permanent()
        // Before opening the interval screen, the current rate is stored under KEYREFRESHRATE.
        // onStart reads that key back when this screen becomes visible again.
        btn_LU_keyinterval.setOnClickListener {
            if(keyrefreshrate != null)
            {
                val editor = sharedPref.edit()
                editor.putString(CONST.KEYREFRESHRATE, keyrefreshrate)
                editor.commit()
            }
            val intent = Intent(this, LockusersKeyIntervalActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Runs on first display and again after each picker screen returns. It refreshes the interval
     * label, the invitee name and the level-dependent layout from preferences.
     */
    override fun onStart() {
        super.onStart()
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // A missing key gives "86400", so the label and the value sent default to the 24-hour
        // entry.
        keyrefreshrate = sharedPref.getString(CONST.KEYREFRESHRATE, "86400")
        // Maps each known number of seconds to its label; for example "900" shows the 15-minute
        // string. A value not in the list leaves the label unchanged but is still sent as the
        // interval.
        if (keyrefreshrate == "900") {
            // 15min
            btn_LU_keyinterval_value.text = resources.getString(R.string.interval_15min)
        } else if (keyrefreshrate == "3600") {
            // 1hour
            btn_LU_keyinterval_value.text = resources.getString(R.string.interval_1hour)
        } else if (keyrefreshrate == "86400") {
            // 24h
            btn_LU_keyinterval_value.text =
                resources.getString(R.string.interval_24hours)
        } else if (keyrefreshrate == "604800") {
            // 1week
            btn_LU_keyinterval_value.text = resources.getString(R.string.interval_1week)
        } else if (keyrefreshrate == "2678400") {
            // 1month
            btn_LU_keyinterval_value.text = resources.getString(R.string.interval_1month)
        } else if (keyrefreshrate == "16070400") {
            // 6months
            btn_LU_keyinterval_value.text = resources.getString(R.string.interval_6month)
        } else if (keyrefreshrate == "31536000") {
            // 1year
            btn_LU_keyinterval_value.text = resources.getString(R.string.interval_1year)
        }
        // This local variable shadows the field of the same name, so the field is assigned
        // explicitly through this.nametoinvite below.
        var nametoinvite = sharedPref.getString(
            CONST.NAMETOINVITE,
            ""
        ) ?: ""
        // When the stored name is the literal placeholder "DUMMY.USER", the real name comes from
        // NAMETOINVITE_DUMMYUSER. If that key is empty, the field and the label keep their
        // previous values.
        if(nametoinvite == "DUMMY.USER")
                {
                    var dummyuser = sharedPref.getString(
                        CONST.NAMETOINVITE_DUMMYUSER,
                        ""
                    ) ?: ""
                    if (dummyuser != "") {
                        this.nametoinvite = dummyuser
                        btn_LU_nametoinvite_value.text = dummyuser
                    }
                }
                else {
                    // An empty stored name is copied too, so the field becomes "" rather than
                    // staying null. That is the value the emptiness checks in the invite methods
                    // look for.
                    this.nametoinvite = nametoinvite
                    btn_LU_nametoinvite_value.text = nametoinvite
                    // Checks every preference key containing "UserAlias_". If the key, minus its
                    // full prefix, equals the name upper-cased with dots written as %2E, the
                    // stored alias is shown instead. For example, "x.y" becomes "X%2EY". Only the
                    // label changes; the field keeps the raw name.
                    val map = sharedPref.all
                    for (entry in map.entries) {
                        if (entry.key.contains("UserAlias_")) {
                            var uservalue = entry.key.replace("com.gallanor.danalockde.UserAlias_", "")
                            var alias = nametoinvite.replace(".","%2E").toUpperCase()
                            if (alias == uservalue) {
                                btn_LU_nametoinvite_value.text = entry.value.toString()
                            }
                        }
                    }
                }
        // With no lock in MainActivity.rVkeys the method stops here, before the level block. The
        // rows keep their earlier visibility and accesslevel keeps its earlier value.
        if(MainActivity.rVkeys.isEmpty())
        {
            Toast.makeText(
                this,
                "rVKey.isEmpty",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The selected serial is compared below with each key's deviceId, ignoring case on both
        // sides.
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected) as String
        for (k in MainActivity.mKeys) {
            if (k.deviceId.toUpperCase()
                == serial.toUpperCase()
            ) {
                // the lock version is read but not used further
                k.type == DLKey.DLKeyType.V3
            }
        }
        // A missing ACCESSLEVEL key yields "", which selects GUESTWITHACCOUNT. A stored value that
        // matches none of the five cases changes neither the label nor this.accesslevel.
        val accesslevel = sharedPref.getString(
            CONST.ACCESSLEVEL,
            ""
        )
        when (accesslevel) {
            "" -> {
                // Default level: every row is shown except the three new-admin fields and the
                // allow-remote row hidden in onCreate.
                btn_LU_accesslevel_value.setText(R.string.accesslevel_GUESTWITHACCOUNT)
                this.accesslevel = "GUESTWITHACCOUNT"
                btn_LU_accesslevel_linebreak.alpha = 1f
                btn_LU_nametoinvite.isEnabled = true
                btn_LU_nametoinvite.alpha = 1f
                btn_LU_nametoinvite_arrow.alpha = 1f
                btn_LU_nametoinvite_value.alpha = 1f
                txt_LU_accessschedule.alpha = 1f
                txt_LU_accessschedule_linebreak.alpha = 1f
                btn_LU_selector_recurring.isEnabled = true
                btn_LU_selector_recurring.alpha = 1f
                btn_LU_selector_permanent.isEnabled = true
                btn_LU_selector_permanent.alpha = 1f
                btn_LU_selector_timelimited.isEnabled = true
                btn_LU_selector_timelimited.alpha = 1f
                txt_LU_selector_recurring.isEnabled = true
                txt_LU_selector_recurring.alpha = 1f
                txt_LU_selector_permanent.isEnabled = true
                txt_LU_selector_permanent.alpha = 1f
                txt_LU_selector_timelimited.isEnabled = true
                txt_LU_selector_timelimited.alpha = 1f
                txt_LU_newadmin_email.isEnabled = false
                txt_LU_newadmin_email.alpha = 0f
                txt_LU_newadmin_password.isEnabled = false
                txt_LU_newadmin_password.alpha = 0f
                txt_LU_newadmin_passwordconfirm.isEnabled = false
                txt_LU_newadmin_passwordconfirm.alpha = 0f
                // Negative elevation draws the hidden new-admin fields beneath the other views.
                // Only the NEWADMIN case sets it back to 0.
                txt_LU_newadmin_email.setElevation(-1f)
                txt_LU_newadmin_password.setElevation(-1f)
                txt_LU_newadmin_passwordconfirm.setElevation(-1f)
                btn_LU_notifyme.alpha = 1f
                switch_LU_notifyme.isEnabled = true
                switch_LU_notifyme.alpha = 1f
                btn_LU_notifyme_linebreak.alpha = 1f
                btn_LU_keyinterval.isEnabled = true
                btn_LU_keyinterval.alpha = 1f
                btn_LU_keyinterval_arrow.alpha = 1f
                btn_LU_keyinterval_value.alpha = 1f
            }
            "GUESTWITHOUTACCOUNT" -> {
                // The name row is hidden and disabled because inviteguestlink makes up the account
                // name itself.
                btn_LU_accesslevel_value.setText(R.string.accesslevel_GUESTWITHOUTACCOUNT)
                this.accesslevel = "GUESTWITHOUTACCOUNT"
                btn_LU_accesslevel_linebreak.alpha = 0f
                btn_LU_nametoinvite.isEnabled = false
                btn_LU_nametoinvite.alpha = 0f
                btn_LU_nametoinvite_arrow.alpha = 0f
                btn_LU_nametoinvite_value.alpha = 0f
                txt_LU_accessschedule.alpha = 1f
                txt_LU_accessschedule_linebreak.alpha = 1f
                btn_LU_selector_recurring.isEnabled = true
                btn_LU_selector_recurring.alpha = 1f
                btn_LU_selector_permanent.isEnabled = true
                btn_LU_selector_permanent.alpha = 1f
                btn_LU_selector_timelimited.isEnabled = true
                btn_LU_selector_timelimited.alpha = 1f
                txt_LU_selector_recurring.isEnabled = true
                txt_LU_selector_recurring.alpha = 1f
                txt_LU_selector_permanent.isEnabled = true
                txt_LU_selector_permanent.alpha = 1f
                txt_LU_selector_timelimited.isEnabled = true
                txt_LU_selector_timelimited.alpha = 1f
                txt_LU_newadmin_email.isEnabled = false
                txt_LU_newadmin_email.alpha = 0f
                txt_LU_newadmin_password.isEnabled = false
                txt_LU_newadmin_password.alpha = 0f
                txt_LU_newadmin_passwordconfirm.isEnabled = false
                txt_LU_newadmin_passwordconfirm.alpha = 0f
                txt_LU_newadmin_email.setElevation(-1f)
                txt_LU_newadmin_password.setElevation(-1f)
                txt_LU_newadmin_passwordconfirm.setElevation(-1f)
                btn_LU_notifyme.alpha = 1f
                switch_LU_notifyme.isEnabled = true
                switch_LU_notifyme.alpha = 1f
                btn_LU_notifyme_linebreak.alpha = 1f
                btn_LU_keyinterval.isEnabled = true
                btn_LU_keyinterval.alpha = 1f
                btn_LU_keyinterval_arrow.alpha = 1f
                btn_LU_keyinterval_value.alpha = 1f
            }
            "KNOWNADMIN" -> {
                // Admin grants carry no schedule, so the schedule heading and all selectors are
                // hidden and disabled.
                btn_LU_accesslevel_value.setText(R.string.accesslevel_KNOWNADMIN)
                this.accesslevel = "KNOWNADMIN"
                btn_LU_accesslevel_linebreak.alpha = 1f
                btn_LU_nametoinvite.isEnabled = true
                btn_LU_nametoinvite.alpha = 1f
                btn_LU_nametoinvite_arrow.alpha = 1f
                btn_LU_nametoinvite_value.alpha = 1f
                txt_LU_accessschedule.alpha = 0f
                txt_LU_accessschedule_linebreak.alpha = 0f
                btn_LU_selector_recurring.isEnabled = false
                btn_LU_selector_recurring.alpha = 0f
                btn_LU_selector_permanent.isEnabled = false
                btn_LU_selector_permanent.alpha = 0f
                btn_LU_selector_timelimited.isEnabled = false
                btn_LU_selector_timelimited.alpha = 0f
                txt_LU_selector_recurring.isEnabled = false
                txt_LU_selector_recurring.alpha = 0f
                txt_LU_selector_permanent.isEnabled = false
                txt_LU_selector_permanent.alpha = 0f
                txt_LU_selector_timelimited.isEnabled = false
                txt_LU_selector_timelimited.alpha = 0f
                // Resetting to PERMANENT also hides the date, weekday and time controls, which the
                // hidden selectors could no longer switch off.
                fun_LU_selector_permanent()
                txt_LU_newadmin_email.isEnabled = false
                txt_LU_newadmin_email.alpha = 0f
                txt_LU_newadmin_password.isEnabled = false
                txt_LU_newadmin_password.alpha = 0f
                txt_LU_newadmin_passwordconfirm.isEnabled = false
                txt_LU_newadmin_passwordconfirm.alpha = 0f
                txt_LU_newadmin_email.setElevation(-1f)
                txt_LU_newadmin_password.setElevation(-1f)
                txt_LU_newadmin_passwordconfirm.setElevation(-1f)
                btn_LU_notifyme.alpha = 1f
                switch_LU_notifyme.isEnabled = true
                switch_LU_notifyme.alpha = 1f
                btn_LU_notifyme_linebreak.alpha = 1f
                btn_LU_keyinterval.isEnabled = true
                btn_LU_keyinterval.alpha = 1f
                btn_LU_keyinterval_arrow.alpha = 1f
                btn_LU_keyinterval_value.alpha = 1f
            }
            "NEWADMIN" -> {
                // New admins are created from the typed email and password, so the name picker and
                // the schedule are hidden and the three input fields appear.
                btn_LU_accesslevel_value.setText(R.string.accesslevel_NEWADMIN)
                this.accesslevel = "NEWADMIN"
                btn_LU_accesslevel_linebreak.alpha = 0f
                btn_LU_nametoinvite.isEnabled = false
                btn_LU_nametoinvite.alpha = 0f
                btn_LU_nametoinvite_arrow.alpha = 0f
                btn_LU_nametoinvite_value.alpha = 0f
                txt_LU_accessschedule.alpha = 0f
                txt_LU_accessschedule_linebreak.alpha = 0f
                btn_LU_selector_recurring.isEnabled = false
                btn_LU_selector_recurring.alpha = 0f
                btn_LU_selector_permanent.isEnabled = false
                btn_LU_selector_permanent.alpha = 0f
                btn_LU_selector_timelimited.isEnabled = false
                btn_LU_selector_timelimited.alpha = 0f
                txt_LU_selector_recurring.isEnabled = false
                txt_LU_selector_recurring.alpha = 0f
                txt_LU_selector_permanent.isEnabled = false
                txt_LU_selector_permanent.alpha = 0f
                txt_LU_selector_timelimited.isEnabled = false
                txt_LU_selector_timelimited.alpha = 0f
                fun_LU_selector_permanent()
                txt_LU_newadmin_email.isEnabled = true
                txt_LU_newadmin_email.alpha = 1f
                txt_LU_newadmin_password.isEnabled = true
                txt_LU_newadmin_password.alpha = 1f
                txt_LU_newadmin_passwordconfirm.isEnabled = true
                txt_LU_newadmin_passwordconfirm.alpha = 1f
                // Elevation 0 brings the input fields back in front, undoing the -1 set by the
                // other levels.
                txt_LU_newadmin_email.setElevation(0f)
                txt_LU_newadmin_password.setElevation(0f)
                txt_LU_newadmin_passwordconfirm.setElevation(0f)
                btn_LU_notifyme.alpha = 1f
                switch_LU_notifyme.isEnabled = true
                switch_LU_notifyme.alpha = 1f
                btn_LU_notifyme_linebreak.alpha = 1f
                btn_LU_keyinterval.isEnabled = true
                btn_LU_keyinterval.alpha = 1f
                btn_LU_keyinterval_arrow.alpha = 1f
                btn_LU_keyinterval_value.alpha = 1f
            }
            "GROUP" -> {
                // Groups use the name picker and the schedule like an existing guest.
                btn_LU_accesslevel_value.setText(R.string.accesslevel_GROUP)
                this.accesslevel = "GROUP"
                btn_LU_accesslevel_linebreak.alpha = 1f
                btn_LU_nametoinvite.isEnabled = true
                btn_LU_nametoinvite.alpha = 1f
                btn_LU_nametoinvite_arrow.alpha = 1f
                btn_LU_nametoinvite_value.alpha = 1f
                txt_LU_accessschedule.alpha = 1f
                txt_LU_accessschedule_linebreak.alpha = 1f
                btn_LU_selector_recurring.isEnabled = true
                btn_LU_selector_recurring.alpha = 1f
                btn_LU_selector_permanent.isEnabled = true
                btn_LU_selector_permanent.alpha = 1f
                btn_LU_selector_timelimited.isEnabled = true
                btn_LU_selector_timelimited.alpha = 1f
                txt_LU_selector_recurring.isEnabled = true
                txt_LU_selector_recurring.alpha = 1f
                txt_LU_selector_permanent.isEnabled = true
                txt_LU_selector_permanent.alpha = 1f
                txt_LU_selector_timelimited.isEnabled = true
                txt_LU_selector_timelimited.alpha = 1f
                txt_LU_newadmin_email.isEnabled = false
                txt_LU_newadmin_email.alpha = 0f
                txt_LU_newadmin_password.isEnabled = false
                txt_LU_newadmin_password.alpha = 0f
                txt_LU_newadmin_passwordconfirm.isEnabled = false
                txt_LU_newadmin_passwordconfirm.alpha = 0f
                txt_LU_newadmin_email.setElevation(-1f)
                txt_LU_newadmin_password.setElevation(-1f)
                txt_LU_newadmin_passwordconfirm.setElevation(-1f)
                // The notify row is hidden because invitegroup sends no watch value and makes no
                // watch request.
                btn_LU_notifyme.alpha = 0f
                switch_LU_notifyme.isEnabled = false
                switch_LU_notifyme.alpha = 0f
                btn_LU_notifyme_linebreak.alpha = 0f
                btn_LU_keyinterval.isEnabled = true
                btn_LU_keyinterval.alpha = 1f
                btn_LU_keyinterval_arrow.alpha = 1f
                btn_LU_keyinterval_value.alpha = 1f
            }
        }
    }

    /**
     * Records the permanent schedule, highlights its label and greys the other two. It then hides
     * and disables every date, weekday and time control. Weekday flags and picked texts are kept,
     * so switching back shows them again.
     */
    fun fun_LU_selector_permanent()
    {
        accessschedule = "PERMANENT"
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        btn_LU_datestart.alpha = 0f
        btn_LU_datestart.isEnabled = false
        btn_LU_dateend.alpha = 0f
        btn_LU_dateend.isEnabled = false
        btn_LU_monday.alpha = 0f
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0f
        btn_LU_tuesday.alpha = 0f
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0f
        btn_LU_wednesday.alpha = 0f
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0f
        btn_LU_thursday.alpha = 0f
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0f
        btn_LU_friday.alpha = 0f
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0f
        btn_LU_saturday.alpha = 0f
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0f
        btn_LU_sunday.alpha = 0f
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0f
        btn_LU_timestart.alpha = 0f
        btn_LU_timestart.isEnabled = false
        btn_LU_timeend.alpha = 0f
        btn_LU_timeend.isEnabled = false
    }

    /**
     * Shows and enables the date range, all seven weekday buttons and the daily times, because a
     * recurring grant needs all of them before it is sent.
     */
    fun fun_LU_selector_recurring()
    {
        accessschedule = "RECURRING"
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        btn_LU_datestart.alpha = 1f
        btn_LU_datestart.isEnabled = true
        btn_LU_dateend.alpha = 1f
        btn_LU_dateend.isEnabled = true
        btn_LU_monday.alpha = 1f
        btn_LU_monday.isEnabled = true
        txt_LU_monday.alpha = 1f
        btn_LU_tuesday.alpha = 1f
        btn_LU_tuesday.isEnabled = true
        txt_LU_tuesday.alpha = 1f
        btn_LU_wednesday.alpha = 1f
        btn_LU_wednesday.isEnabled = true
        txt_LU_wednesday.alpha = 1f
        btn_LU_thursday.alpha = 1f
        btn_LU_thursday.isEnabled = true
        txt_LU_thursday.alpha = 1f
        btn_LU_friday.alpha = 1f
        btn_LU_friday.isEnabled = true
        txt_LU_friday.alpha = 1f
        btn_LU_saturday.alpha = 1f
        btn_LU_saturday.isEnabled = true
        txt_LU_saturday.alpha = 1f
        btn_LU_sunday.alpha = 1f
        btn_LU_sunday.isEnabled = true
        txt_LU_sunday.alpha = 1f
        btn_LU_timestart.alpha = 1f
        btn_LU_timestart.isEnabled = true
        btn_LU_timeend.alpha = 1f
        btn_LU_timeend.isEnabled = true
    }

    /**
     * Shows the date range and both times but hides the weekday buttons, since a time-limited
     * grant uses only a start and an end instant.
     */
    fun fun_LU_selector_timelimited()
    {
        accessschedule = "TIMELIMITED"
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        btn_LU_datestart.alpha = 1f
        btn_LU_datestart.isEnabled = true
        btn_LU_dateend.alpha = 1f
        btn_LU_dateend.isEnabled = true
        btn_LU_monday.alpha = 0f
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0f
        btn_LU_tuesday.alpha = 0f
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0f
        btn_LU_wednesday.alpha = 0f
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0f
        btn_LU_thursday.alpha = 0f
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0f
        btn_LU_friday.alpha = 0f
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0f
        btn_LU_saturday.alpha = 0f
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0f
        btn_LU_sunday.alpha = 0f
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0f
        btn_LU_timestart.alpha = 1f
        btn_LU_timestart.isEnabled = true
        btn_LU_timeend.alpha = 1f
        btn_LU_timeend.isEnabled = true
    }

    /**
     * Creates a new user account on the server with a random password. On success it grants that
     * account access through inviteguest with createlink set, which then offers the name and
     * password for sharing.
     */
    fun inviteguestlink()
    {
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = sharedPref.getString(
            "com.gallanor.danalockde.userusername",
            ""
        ) ?: ""
        // Without a stored username or a non-empty token the method ends silently, and no request
        // or message follows.
        if(username.length > 0)
        {
            var token = sharedPref.getString(
                "com.gallanor.danalockde.usertoken",
                ""
            )
            if(token == null)
            {
                token = ""
            }
            if(token.length > 0) {
                // Rebuilds the AES key from the string resource by reversing, trimming and
                // splitting it and adding a fixed prefix, then decrypts the stored token into the
                // Bearer value. Every request method in this class repeats these steps, so a
                // change to token storage must be made in each copy.
                var keystring = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keyend = keystring.removeRange(0, 5)
                keystring = keystring.removeRange(5, keystring.length).reversed()
                val key = AesCbcWithIntegrity.keys("LnzPr$keystring" + keyend)
                val plaintext =
                    AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), key)
                // The account name is the signed-in username with every "@" removed, plus a random
                // suffix; emaildomain is added in the URL. For example, "user@host" gives
                // "userhost" followed by the suffix.
                val name = username.replace("@","") + generateRandomString(3)
                val password = generateRandomString(16)
                // The new account gets role "U" and the generated password. The same password is
                // later put into the invite text, so the invitee can sign in with it.
                val postData: MutableMap<String, Any> = HashMap()
                postData["password"] = password
                postData["role"] = "U"
                val postDataParams = JSONObject(postData)
                val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postDataParams.toString())
                // The name and emaildomain are joined straight into the path without encoding.
                val restapi = "$danaserver/ekey/v2/users/$name$emaildomain"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(restapi)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $plaintext")
                    .build()
                // Both callback paths dismiss this spinner. A connection failure shows no message.
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response?) {
                        hideloading()
                        // On 401 a new access token is requested and the whole method runs again.
                        // The token is read again from preferences, and a new name and password
                        // are generated.
                        if(response?.code() == 401)
                        {
                            SDUhelperclass.getnewuseraccesstoken("inviteguestlink") { _, _ ->
                                inviteguestlink()
                            }
                        }
                        else if (response?.code() == 200) {
                            // The body is read to the end but not used; only the status code
                            // decides what follows.
                            val responseBody = response.body()?.string()
                            runOnUiThread {
                                // Passes the full name including emaildomain, because the lock
                                // grant and the invite text both use that form.
                                inviteguest(name + emaildomain, password, true)
                            }
                        } else {
                            // Any other status shows a short toast with the numeric code.
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersInviteActivity,
                                    "inviteguestlink Error " + response?.code(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Needs a guest name chosen through the name picker. An empty string stops here with a
     * message.
     */
    fun inviteexistingguest()
    {
        if(nametoinvite == "")
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.noguestusername,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        inviteguest(this.nametoinvite!!,"",false)
    }

    /**
     * Grants name access to the selected lock with the current schedule, key interval and
     * switches. createlink is true only when called from inviteguestlink; then success opens a
     * dialog to share the credentials. Otherwise success moves on to addorremovewatchuser, which
     * closes the screen.
     */
    fun inviteguest(name : String, password : String, createlink : Boolean)
    {
        if(MainActivity.rVkeys.isEmpty())
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                "rVKey.isEmpty",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The serial is read here, not cached from onStart, so the lock selected at the moment of
        // the invite is the one used.
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected)
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = sharedPref.getString(
            "com.gallanor.danalockde.userusername",
            ""
        ) ?: ""
        if(username.length > 0)
        {
            var token = sharedPref.getString(
                "com.gallanor.danalockde.usertoken",
                ""
            )
            if(token == null)
            {
                token = ""
            }
            if(token.length > 0) {
                var keystring = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keyend = keystring.removeRange(0, 5)
                keystring = keystring.removeRange(5, keystring.length).reversed()
                val key = AesCbcWithIntegrity.keys("LnzPr$keystring" + keyend)
                val plaintext = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(
                        token
                    ), key
                )
                // The switch states become 1 or 0 in the JSON body.
                val watch = if (switch_LU_notifyme.isChecked) 1 else 0
                val remote = if (switch_LU_allowremote.isChecked) 1 else 0
                // Falls back to 86400 seconds if onStart has never filled the field.
                var keyrefreshrate = this.keyrefreshrate
                if(keyrefreshrate == null) {
                    keyrefreshrate = "86400"
                }
                var restapi : String
                val postData: MutableMap<String, Any> = HashMap()
                var postDataParams : JSONObject = JSONObject()

                // Picks the request body from the chosen schedule. Anything other than RECURRING
                // or TIMELIMITED, including PERMANENT and null, sends no limits.
                when {
                    accessschedule.equals("RECURRING") -> {
                        // Each selected day adds a three-letter code and a space. The order is
                        // always Sunday to Saturday, whatever order the buttons were pressed in.
                        val weekday_sonntag = if(sunday == true) "sun " else ""
                        val weekday_montag = if(monday == true) "mon " else ""
                        val weekday_dienstag = if(tuesday == true) "tue " else ""
                        val weekday_mittwoch = if(wednesday == true) "wed " else ""
                        val weekday_donnerstag = if(thursday == true) "thu " else ""
                        val weekday_freitag = if(friday == true) "fri " else ""
                        val weekday_samstag = if(saturday == true) "sat " else ""
                        var weekdays = weekday_sonntag + weekday_montag + weekday_dienstag + weekday_mittwoch + weekday_donnerstag + weekday_freitag + weekday_samstag
                        // If no day is selected the joined string is empty, so the invite stops
                        // with a message.
                        if ((weekday_sonntag + weekday_montag + weekday_dienstag + weekday_mittwoch + weekday_donnerstag + weekday_freitag + weekday_samstag).equals(
                                ""
                            )
                        ) {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.noweekday,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        // Drops the trailing space. For example, Monday and Friday give "mon fri "
                        // and then "mon fri".
                        weekdays = weekdays.substring(0, weekdays.length - 1)
                        // The start and end times are checked first, then both dates. Each missing
                        // value stops the invite with its own message, before any date parsing.
                        if (btn_LU_timestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        val timestart = btn_LU_timestart.text
                        if (btn_LU_timeend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        val timeend = btn_LU_timeend.text
                        if (btn_LU_datestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_dateend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        //check date
                        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
                        // Each date is parsed as midnight in the device's default time zone and
                        // converted to whole seconds since the epoch. These values are sent as
                        // start and end.
                        val datestartutc = simpleDateFormat.parse(btn_LU_datestart.text.toString()).time / 1000
                        val dateendutc = simpleDateFormat.parse(btn_LU_dateend.text.toString()).time / 1000
                        // Equal dates are rejected, so a recurring grant must span at least two
                        // calendar days.
                        if(datestartutc >= dateendutc)
                        {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.novaliddate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        //check time
                        var timeint_dailystart = 0
                        // Times are compared as numbers after removing the colon. For example,
                        // "08:30" gives 830 and "17:00" gives 1700, and 830 < 1700 passes. HH:mm
                        // is zero-padded, so numeric order matches clock order.
                        try
                        {
                            val timestartdigits = timestart.toString().replace(":","")
                            timeint_dailystart = timestartdigits.toInt()
                        }
                        catch (e: NumberFormatException) {
                            System.out
                                .println("Could not parse $e")
                        }
                        var timeint_dailyend = 0
                        try
                        {
                            val timeenddigits = timeend.toString().replace(":","")
                            timeint_dailyend = timeenddigits.toInt()
                        }
                        catch (e: NumberFormatException) {
                            System.out
                                .println("Could not parse $e")
                        }
                        // An end time at or before the start time is refused, so a daily window
                        // cannot pass midnight. If either parse failed, that value stays 0 for
                        // this comparison.
                        if(timeint_dailystart >= timeint_dailyend)
                        {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.novalidtime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        // The recurring body carries the weekday list, the daily window as the
                        // picked HH:mm text, and the date range in epoch seconds.
                        postData["watch"] = watch
                        postData["remote"] = remote
                        postData["interval"] = keyrefreshrate
                        postData["weekdays"] = weekdays
                        postData["dailystart"] = timestart
                        postData["dailyend"] = timeend
                        postData["start"] = datestartutc
                        postData["end"] = dateendutc
                        // The timezone sent is always Europe/Copenhagen, independent of the device
                        // zone used to parse the dates above.
                        postData["timezone"] = "Europe/Copenhagen"
                        postDataParams = JSONObject(postData)
                        // Every branch posts to the same lock-user URL; only the body differs.
                        restapi = "$danaserver/ekey/v2/locks/" + serial + "/users/" + name
                    }
                    // Time-limited grants check both dates, then both times, and join each date
                    // with its time into one instant.
                    accessschedule.equals("TIMELIMITED") -> {
                        if (btn_LU_datestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_dateend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_timestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_timeend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        //check date
                        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
                        // For example, one day from "08:00" to "18:00" gives start and end 36000
                        // seconds apart, which passes. Unlike RECURRING, a single day is allowed
                        // here if the end time is later.
                        val datestartutc = simpleDateFormat.parse(btn_LU_datestart.text.toString() + " " + btn_LU_timestart.text.toString()).time / 1000
                        val dateendutc = simpleDateFormat.parse(btn_LU_dateend.text.toString() + " " + btn_LU_timeend.text.toString()).time / 1000
                        if(datestartutc >= dateendutc)
                        {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.novaliddate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        postData["watch"] = watch
                        postData["remote"] = remote
                        postData["interval"] = keyrefreshrate
                        postData["start"] = datestartutc
                        postData["end"] = dateendutc
                        postData["timezone"] = "Europe/Copenhagen"
                        postDataParams = JSONObject(postData)
                        restapi = "$danaserver/ekey/v2/locks/" + serial + "/users/" + name
                    }
                    else -> {
                        // Permanent access sends only the switches, the interval and the timezone.
                        postData["watch"] = watch
                        postData["remote"] = remote
                        postData["interval"] = keyrefreshrate
                        postData["timezone"] = "Europe/Copenhagen"
                        postDataParams = JSONObject(postData)
                        restapi = "$danaserver/ekey/v2/locks/" + serial + "/users/" + name
                    }
                }
                // The JSON built in the chosen branch is sent as a UTF-8 body.
                val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postDataParams.toString())

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(restapi)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $plaintext")
                    .build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response?) {
                        // Only hideloading and the status log are moved to the UI thread. The
                        // status checks below run on OkHttp's callback thread and post their own
                        // UI work.
                        runOnUiThread {
                            hideloading()
                            System.out.println("inviteguest response body: " + response?.code())
                        }
                        // 401 gets a new access token and retries with the same name, password and
                        // createlink. A guest link therefore keeps the account already created on
                        // the server.
                        if (response?.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("inviteguest") { _, _ ->
                                inviteguest(name, password, createlink)
                            }
                        }
                        else if (response?.code() == 422) {
                            // Status 422 is shown as "user does not exist".
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersInviteActivity,
                                    R.string.userdoesnotexist,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else if (response?.code() == 200) {
                            // The body is read and discarded; success is judged by status 200
                            // alone.
                            val responseBody = response.body()?.string()
                            runOnUiThread {
                                if (createlink == true) {
                                    // finishview is false because the dialog buttons close the
                                    // screen. The watch request runs while the dialog is shown.
                                    addorremovewatchuser(serial as String, name, false)
                                    val builder: AlertDialog.Builder =
                                        AlertDialog.Builder(this@LockusersInviteActivity, R.style.CustomAlertDialog)
                                    val dialog: AlertDialog = builder.create()
                                    dialog.setTitle(resources.getString(R.string.guestlinkcreated))
                                    dialog.setMessage(resources.getString(R.string.guestlinkcreatedlong))
                                    // Copy puts the same text as the SMS option on the clipboard:
                                    // the smsinvite string, appredirect, the account name, "&%20"
                                    // and the password. It then closes the screen.
                                    dialog.setButton(
                                        AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.copytoclipboard)
                                    ) { dialog, which ->
                                        val clipboard: ClipboardManager =
                                            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                        val clip = ClipData.newPlainText(
                                            "label",
                                            getString(R.string.smsinvite) + " $appredirect" + name + "&%20" + password
                                        )
                                        clipboard.setPrimaryClip(clip)
                                        finish()
                                    }
                                    dialog.setButton(
                                        AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.sendsms)
                                    ) { dialog, which ->
                                        if (Build.VERSION.SDK_INT < 26) {
                                            // Below API 26 the messaging app is opened with
                                            // ACTION_VIEW and the mms-sms type. From 26 on,
                                            // ACTION_SENDTO with an empty smsto: number is used.
                                            // Both carry the text in the sms_body extra.
                                            val smsIntent = Intent(Intent.ACTION_VIEW)
                                            smsIntent.putExtra(
                                                "sms_body",
                                                getString(R.string.smsinvite) + " $appredirect" + name + "&%20" + password
                                            )
                                            smsIntent.type = "vnd.android-dir/mms-sms"
                                            startActivity(smsIntent)
                                        } else {
                                            val smsIntent =
                                                Intent(
                                                    Intent.ACTION_SENDTO, Uri.parse("smsto:")
                                                )
                                            smsIntent.putExtra(
                                                "sms_body",
                                                getString(R.string.smsinvite) + " $appredirect" + name + "&%20" + password
                                            )
                                            startActivity(smsIntent)
                                        }
                                        // The screen closes right after the messaging app is
                                        // started.
                                        finish()
                                    }
                                    dialog.show()
                                } else {
                                    // An existing guest needs no dialog, so the watch request is
                                    // told to close the screen when it finishes.
                                    addorremovewatchuser(serial as String, name, true)
                                }
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersInviteActivity,
                                    "inviteguest Error " + response?.code(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Checks the new-admin fields in order and stops at the first failure with one message. It
     * then creates the account with role "AL" and, on success, grants it access through
     * inviteadmin.
     */
    fun invitenewadmin()
    {
        if(txt_LU_newadmin_email.text.toString() == "")
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.invalidemail,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // See isEmailValid for what passes. The empty check above gives the same message first.
        if(isEmailValid(txt_LU_newadmin_email.text.toString()) == false)
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.invalidemail,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if(txt_LU_newadmin_password.text.toString() == "")
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.nopassword,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if(txt_LU_newadmin_passwordconfirm.text.toString() == "")
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.nopassword,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Both password fields must match exactly, including case and spaces.
        if(txt_LU_newadmin_password.text.toString() != txt_LU_newadmin_passwordconfirm.text.toString())
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.passwordnotmatch,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Length is checked after matching, so 6 characters fail and 7 pass.
        if(txt_LU_newadmin_password.text.toString().length < 7)
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.passwordmin7char,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The typed email itself is the account name. It goes into the URL path unencoded.
        val name = txt_LU_newadmin_email.text.toString()
        val password = txt_LU_newadmin_password.text.toString()
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = sharedPref.getString(
            "com.gallanor.danalockde.userusername",
            ""
        ) ?: ""
        if(username.length > 0)
        {
            var token = sharedPref.getString(
                "com.gallanor.danalockde.usertoken",
                ""
            )
            if(token == null)
            {
                token = ""
            }
            if(token.length > 0) {
                var keystring = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keyend = keystring.removeRange(0, 5)
                keystring = keystring.removeRange(5, keystring.length).reversed()
                val key = AesCbcWithIntegrity.keys("LnzPr$keystring" + keyend)
                val plaintext = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(
                        token
                    ), key
                )
                val postData: MutableMap<String, Any> = HashMap()
                postData["password"] = password
                // Role "AL" is sent here, while inviteguestlink creates its accounts with "U".
                postData["role"] = "AL"
                val postDataParams = JSONObject(postData)
                val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postDataParams.toString())
                // Account creation for admins uses the v3 users path; the guest link uses v2.
                val restapi = "$danaserver/ekey/v3/users/$name"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(restapi)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $plaintext")
                    .build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response?) {
                        hideloading()
                        // On 401 the whole method runs again, so the form fields are read and
                        // validated a second time.
                        if(response?.code() == 401)
                        {
                            SDUhelperclass.getnewuseraccesstoken("invitenewadmin") { _, _ ->
                                invitenewadmin()
                            }
                        }
                        else if(response?.code() == 409)
                        {
                            // Status 409 shows a dialog saying the username is taken. Its OK
                            // button only closes that dialog, and the screen stays open.
                            runOnUiThread {
                                val builder: AlertDialog.Builder =
                                    AlertDialog.Builder(this@LockusersInviteActivity,
                                        R.style.CustomAlertDialog
                                    )
                                val dialog: AlertDialog = builder.create()
                                // The dialog text is taken from SoularCustomClass2.mContext
                                // resources, not from this activity's resources.
                                dialog.setTitle(SoularCustomClass2.mContext?.resources!!.getString(R.string.attention))
                                dialog.setMessage(SoularCustomClass2.mContext?.resources!!.getString(R.string.usernametaken))
                                dialog.setButton(
                                    AlertDialog.BUTTON_POSITIVE,
                                    SoularCustomClass2.mContext?.resources!!.getString(R.string.ok)
                                ) { dialog, which ->
                                }
                                dialog.show()
                            }
                        }
                        else if (response?.code() == 200) {
                            // Once the account exists, it is granted access to the selected lock
                            // through the same path as a known admin.
                            val responseBody = response.body()?.string()
                            runOnUiThread {
                                inviteadmin(name)
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersInviteActivity,
                                    "invitenewadmin Error " + response?.code(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Needs an admin name chosen through the picker; an empty string stops with a message.
     */
    fun inviteknownadmin()
    {
        if(nametoinvite == "")
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.noadminname,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        inviteadmin(this.nametoinvite!!)
    }

    /**
     * Grants an existing admin account access to the selected lock with only the switches and the
     * key interval. No schedule is sent, which matches onStart hiding the schedule rows for admin
     * levels. Success continues to addorremovewatchuser, which closes the screen.
     */
    fun inviteadmin(name : String)
    {
        if(MainActivity.rVkeys.isEmpty())
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                "rVKey.isEmpty",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected)
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = sharedPref.getString(
            "com.gallanor.danalockde.userusername",
            ""
        ) ?: ""
        if(username.length > 0)
        {
            var token = sharedPref.getString(
                "com.gallanor.danalockde.usertoken",
                ""
            )
            if(token == null)
            {
                token = ""
            }
            if(token.length > 0) {
                var keystring = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keyend = keystring.removeRange(0, 5)
                keystring = keystring.removeRange(5, keystring.length).reversed()
                val key = AesCbcWithIntegrity.keys("LnzPr$keystring" + keyend)
                val plaintext = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(
                        token
                    ), key
                )
                val watch = if (switch_LU_notifyme.isChecked) 1 else 0
                val remote = if (switch_LU_allowremote.isChecked) 1 else 0
                var keyrefreshrate = this.keyrefreshrate
                if(keyrefreshrate == null) {
                    keyrefreshrate = "86400"
                }
                // No timezone and no start, end or weekday fields are sent for admins.
                val postData: MutableMap<String, Any> = HashMap()
                postData["watch"] = watch
                postData["remote"] = remote
                postData["interval"] = keyrefreshrate
                val postDataParams = JSONObject(postData)
                val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postDataParams.toString())
                // Same v2 lock-user path as inviteguest; the name is joined without encoding.
                val restapi = "$danaserver/ekey/v2/locks/" + serial + "/users/" + name
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(restapi)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $plaintext")
                    .build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response?) {
                        hideloading()
                        if(response?.code() == 401)
                        {
                            SDUhelperclass.getnewuseraccesstoken("inviteadmin") { _, _ ->
                                inviteadmin(name)
                            }
                        }
                        else if (response?.code() == 200) {
                            val responseBody = response.body()?.string()
                            runOnUiThread {
                                // finishview true: the screen closes once the watch request
                                // finishes or fails.
                                addorremovewatchuser(
                                    serial as String,
                                    name,
                                    true
                                )
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersInviteActivity,
                                    "inviteadmin Error " + response?.code(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Grants a group access to the selected lock with the chosen schedule and key interval. Unlike
     * inviteguest, it sends no watch or remote values and uses the v3 groups path. It closes the
     * screen directly on success, with no watch request.
     */
    fun invitegroup()
    {
        if(nametoinvite == "")
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                R.string.nogroupname,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The name is checked before the lock list, so an empty name is reported even when no lock
        // is listed.
        val groupname = this.nametoinvite!!
        if(MainActivity.rVkeys.isEmpty())
        {
            Toast.makeText(
                this@LockusersInviteActivity,
                "rVKey.isEmpty",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected) as String
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = sharedPref.getString(
            "com.gallanor.danalockde.userusername",
            ""
        ) ?: ""
        if(username.length > 0)
        {
            var token = sharedPref.getString(
                "com.gallanor.danalockde.usertoken",
                ""
            )
            if(token == null)
            {
                token = ""
            }
            if(token.length > 0) {
                var keystring = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keyend = keystring.removeRange(0, 5)
                keystring = keystring.removeRange(5, keystring.length).reversed()
                val key = AesCbcWithIntegrity.keys("LnzPr$keystring" + keyend)
                val plaintext = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(
                        token
                    ), key
                )
                // Same 86400-second fallback as the other grant methods.
                var keyrefreshrate = this.keyrefreshrate
                if(keyrefreshrate == null) {
                    keyrefreshrate = "86400"
                }
                var restapi : String
                val postData: MutableMap<String, Any> = HashMap()
                var postDataParams : JSONObject = JSONObject()

                when {
                    // The RECURRING and TIMELIMITED branches repeat inviteguest's checks and
                    // conversions step for step. The differences are the missing watch and remote
                    // fields and the URL.
                    accessschedule.equals("RECURRING") -> {
                        val weekday_sonntag = if(sunday == true) "sun " else ""
                        val weekday_montag = if(monday == true) "mon " else ""
                        val weekday_dienstag = if(tuesday == true) "tue " else ""
                        val weekday_mittwoch = if(wednesday == true) "wed " else ""
                        val weekday_donnerstag = if(thursday == true) "thu " else ""
                        val weekday_freitag = if(friday == true) "fri " else ""
                        val weekday_samstag = if(saturday == true) "sat " else ""
                        var weekdays = weekday_sonntag + weekday_montag + weekday_dienstag + weekday_mittwoch + weekday_donnerstag + weekday_freitag + weekday_samstag
                        if ((weekday_sonntag + weekday_montag + weekday_dienstag + weekday_mittwoch + weekday_donnerstag + weekday_freitag + weekday_samstag).equals(
                                ""
                            )
                        ) {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.noweekday,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        weekdays = weekdays.substring(0, weekdays.length - 1)
                        if (btn_LU_timestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        val timestart = btn_LU_timestart.text
                        if (btn_LU_timeend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        val timeend = btn_LU_timeend.text
                        if (btn_LU_datestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_dateend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        //check date
                        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
                        val datestartutc = simpleDateFormat.parse(btn_LU_datestart.text.toString()).time / 1000
                        val dateendutc = simpleDateFormat.parse(btn_LU_dateend.text.toString()).time / 1000
                        if(datestartutc >= dateendutc)
                        {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.novaliddate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        //check time
                        var timeint_dailystart = 0
                        try
                        {
                            val timestartdigits = timestart.toString().replace(":","")
                            timeint_dailystart = timestartdigits.toInt()
                        }
                        catch (e: NumberFormatException) {
                            System.out
                                .println("Could not parse $e")
                        }
                        var timeint_dailyend = 0
                        try
                        {
                            val timeenddigits = timeend.toString().replace(":","")
                            timeint_dailyend = timeenddigits.toInt()
                        }
                        catch (e: NumberFormatException) {
                            System.out
                                .println("Could not parse $e")
                        }
                        if(timeint_dailystart >= timeint_dailyend)
                        {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.novalidtime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        // The group body has the same schedule fields as the guest body but no
                        // watch or remote.
                        postData["interval"] = keyrefreshrate
                        postData["weekdays"] = weekdays
                        postData["dailystart"] = timestart
                        postData["dailyend"] = timeend
                        postData["start"] = datestartutc
                        postData["end"] = dateendutc
                        postData["timezone"] = "Europe/Copenhagen"
                        postDataParams = JSONObject(postData)
                        // The group name is percent-encoded with Uri.encode, so "Team A" becomes
                        // "Team%20A". The user names in the other methods are not encoded.
                        restapi = "$danaserver/ekey/v3/locks/" + serial + "/groups/" + Uri.encode(groupname)
                    }
                    accessschedule.equals("TIMELIMITED") -> {
                        if (btn_LU_datestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_dateend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.nodate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_timestart.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        if (btn_LU_timeend.text == "") {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.notime,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        //check date
                        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
                        val datestartutc = simpleDateFormat.parse(btn_LU_datestart.text.toString() + " " + btn_LU_timestart.text.toString()).time / 1000
                        val dateendutc = simpleDateFormat.parse(btn_LU_dateend.text.toString() + " " + btn_LU_timeend.text.toString()).time / 1000
                        if(datestartutc >= dateendutc)
                        {
                            Toast.makeText(
                                this@LockusersInviteActivity,
                                R.string.novaliddate,
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        // Time-limited groups send the combined date-time instants in epoch
                        // seconds.
                        postData["interval"] = keyrefreshrate
                        postData["start"] = datestartutc
                        postData["end"] = dateendutc
                        postData["timezone"] = "Europe/Copenhagen"
                        postDataParams = JSONObject(postData)
                        restapi = "$danaserver/ekey/v3/locks/" + serial + "/groups/" + Uri.encode(groupname)
                    }
                    else -> {
                        // Permanent group access sends only the interval and the timezone.
                        postData["interval"] = keyrefreshrate
                        postData["timezone"] = "Europe/Copenhagen"
                        postDataParams = JSONObject(postData)
                        restapi = "$danaserver/ekey/v3/locks/" + serial + "/groups/" + Uri.encode(groupname)
                    }
                }
                val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postDataParams.toString())

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(restapi)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $plaintext")
                    .build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response?) {
                        hideloading()
                        if(response?.code() == 401)
                        {
                            // A retry after 401 calls invitegroup again, which reads nametoinvite
                            // and the schedule controls afresh.
                            SDUhelperclass.getnewuseraccesstoken("invitegroup") { _, _ ->
                                invitegroup()
                            }
                        }
                        else if (response?.code() == 200) {
                            val responseBody = response.body()?.string()
                            // Success closes the screen straight from the callback.
                            finish()
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersInviteActivity,
                                    "invitegroup Error " + response?.code(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Posts to the watch or unwatch endpoint under firebaseserver, chosen by the notify switch, so
     * an invite with the switch off sends an unwatch request. finishview decides whether the
     * screen closes when the request ends, whatever the outcome.
     */
    fun addorremovewatchuser(serial : String, name: String, finishview : Boolean) {
        // The endpoint name follows the switch at the moment of the call, not the value sent in
        // the grant.
        val apipath = if(switch_LU_notifyme.isChecked) {
        "watchuser"} else {"removewatchuser"}
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = sharedPref.getString(
            "com.gallanor.danalockde.userusername",
            ""
        ) ?: ""
        if(username.length > 0) {
            var token = sharedPref.getString(
                "com.gallanor.danalockde.usertoken",
                ""
            )
            if(token == null)
            {
                token = ""
            }
            if(token.length > 0) {
                var keystring = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                val keyend = keystring.removeRange(0, 5)
                keystring = keystring.removeRange(5, keystring.length).reversed()
                val key = AesCbcWithIntegrity.keys("LnzPr$keystring" + keyend)
                val plaintext = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(
                        token
                    ), key
                )
                // Both names are upper-cased with dots written as %2E, the same form onStart uses
                // in alias keys. For example, "x.y" becomes "X%2EY". The alias field keeps the
                // name as given.
                val username_firebase = username.replace(".","%2E").toUpperCase()
                val name_firebase = name.replace(".","%2E").toUpperCase()
                val jsonParams: MutableMap<String, String> =
                    HashMap()
                jsonParams["lock"] = serial
                jsonParams["usertowatch"] = name_firebase
                jsonParams["username"] = username_firebase
                // The decrypted access token travels in the JSON body, and this request sets no
                // Authorization header.
                jsonParams["token"] = plaintext
                jsonParams["usertowatchalias"] = name
                val postDataParams = JSONObject(jsonParams as Map<*, *>?)
                val requestBody: RequestBody =
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        postDataParams.toString()
                    )
                // The endpoint name is appended to firebaseserver with no separator added.
                val restapi = "$firebaseserver$apipath"
                val client = OkHttpClient()
                val request: Request = Request.Builder()
                    .url(restapi)
                    .post(requestBody)
                    .build()
                showloading()
                client.newCall(request)
                    .enqueue(object : Callback {
                        // A connection failure is handled like a response: the spinner goes away
                        // and, if asked, the screen closes. No message is shown.
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                hideloading()
                                if(finishview) {
                                    finish()
                                }
                            }
                        }
                        override fun onResponse(
                            call: Call,
                            response: Response?
                        ) {
                            // The body is read and discarded, and the status code is never
                            // checked.
                            val responseBody: String? =
                                response?.body()?.string()
                            runOnUiThread {
                                hideloading()
                                if(finishview) {
                                    finish()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Creates a new non-cancelable dialog from R.layout.dialog with a transparent window
     * background. It is kept in progressDialog so hideloading can dismiss it.
     */
    fun showloading()
    {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }

    /**
     * Dismisses the dialog last created by showloading. Does nothing if none exists or it is
     * already hidden.
     */
    fun hideloading()
    {
        if(progressDialog != null) {
            if (progressDialog!!.isShowing()) {
                progressDialog!!.dismiss()
            }
        }
    }

    fun isEmailValid(email: String): Boolean {
        val expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
        val pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }
    /**
     * Builds the string one character at a time, picking each character at random from the
     * alphabet below.
     */
    fun generateRandomString(lenght: Int): String {
        var s = ""
        // the characters l and I are left out
        val characters = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ0123456789"
        // The alphabet has 60 characters, so each nextInt call returns an index from 0 to 59, each
        // equally likely.
        val random = SecureRandom()
        for (i in 0..lenght) {
            s += characters[random.nextInt(characters.length)]
        }
        return s
    }
}
