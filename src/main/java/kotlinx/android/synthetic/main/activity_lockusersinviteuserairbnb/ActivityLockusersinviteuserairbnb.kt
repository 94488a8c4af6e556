/*
 * Gives any Activity typed, read-only properties for the views of the invite-user layout. Each
 * getter calls findViewById with the matching R.id on every read, so nothing is cached and each
 * access searches the current view tree. The properties work only after the activity has set a
 * content view holding these ids. Each getter declares a non-null type over the platform-typed
 * findViewById result, so Kotlin checks the value and a missing id throws on access instead of
 * yielding null. A view of another class under the same id fails the cast when the property is
 * read.
 */
package kotlinx.android.synthetic.main.activity_lockusersinviteuserairbnb

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.gallanor.danalockde.R

/**
 * Stands in for the kotlinx.android.synthetic views of layout activity_lockusersinviteuserairbnb, which no build here
 * provides: one property per view its activity uses, found by id.
 */
val Activity.btn_back_lockusersinviteuser: ImageButton get() = findViewById(R.id.btn_back_lockusersinviteuser)
/**
 * Re-evaluated on each read like every getter here, so a caller reading it in a loop repeats the
 * lookup.
 */
val Activity.lockusersinviteuser_header: TextView get() = findViewById(R.id.lockusersinviteuser_header)
val Activity.btn_LU_invite: Button get() = findViewById(R.id.btn_LU_invite)
/**
 * Declared as TextView, so callers get only TextView members from it, unlike the Button and Switch
 * getters around it.
 */
val Activity.btn_LU_allowremote: TextView get() = findViewById(R.id.btn_LU_allowremote)
val Activity.switch_LU_allowremote: Switch get() = findViewById(R.id.switch_LU_allowremote)
val Activity.btn_LU_allowremote_linebreak: ImageView get() = findViewById(R.id.btn_LU_allowremote_linebreak)
val Activity.switch_LU_notifyme: Switch get() = findViewById(R.id.switch_LU_notifyme)
val Activity.btn_LU_keyinterval: TextView get() = findViewById(R.id.btn_LU_keyinterval)
val Activity.btn_LU_keyinterval_value: TextView get() = findViewById(R.id.btn_LU_keyinterval_value)
/**
 * Three selector pairs follow, each an ImageButton with a TextView of the same suffix: permanent,
 * recurring and timelimited.
 */
val Activity.btn_LU_selector_permanent: ImageButton get() = findViewById(R.id.btn_LU_selector_permanent)
val Activity.btn_LU_selector_recurring: ImageButton get() = findViewById(R.id.btn_LU_selector_recurring)
val Activity.btn_LU_selector_timelimited: ImageButton get() = findViewById(R.id.btn_LU_selector_timelimited)
val Activity.txt_LU_selector_permanent: TextView get() = findViewById(R.id.txt_LU_selector_permanent)
val Activity.txt_LU_selector_recurring: TextView get() = findViewById(R.id.txt_LU_selector_recurring)
val Activity.txt_LU_selector_timelimited: TextView get() = findViewById(R.id.txt_LU_selector_timelimited)
/**
 * Four plain Buttons for the start and end date and the start and end time.
 */
val Activity.btn_LU_datestart: Button get() = findViewById(R.id.btn_LU_datestart)
val Activity.btn_LU_dateend: Button get() = findViewById(R.id.btn_LU_dateend)
val Activity.btn_LU_timestart: Button get() = findViewById(R.id.btn_LU_timestart)
val Activity.btn_LU_timeend: Button get() = findViewById(R.id.btn_LU_timeend)
/**
 * One ImageButton and one TextView per weekday from Monday to Sunday, each looked up on its own.
 */
val Activity.btn_LU_monday: ImageButton get() = findViewById(R.id.btn_LU_monday)
val Activity.txt_LU_monday: TextView get() = findViewById(R.id.txt_LU_monday)
val Activity.btn_LU_tuesday: ImageButton get() = findViewById(R.id.btn_LU_tuesday)
val Activity.txt_LU_tuesday: TextView get() = findViewById(R.id.txt_LU_tuesday)
val Activity.btn_LU_wednesday: ImageButton get() = findViewById(R.id.btn_LU_wednesday)
val Activity.txt_LU_wednesday: TextView get() = findViewById(R.id.txt_LU_wednesday)
val Activity.btn_LU_thursday: ImageButton get() = findViewById(R.id.btn_LU_thursday)
val Activity.txt_LU_thursday: TextView get() = findViewById(R.id.txt_LU_thursday)
val Activity.btn_LU_friday: ImageButton get() = findViewById(R.id.btn_LU_friday)
val Activity.txt_LU_friday: TextView get() = findViewById(R.id.txt_LU_friday)
val Activity.btn_LU_saturday: ImageButton get() = findViewById(R.id.btn_LU_saturday)
val Activity.txt_LU_saturday: TextView get() = findViewById(R.id.txt_LU_saturday)
val Activity.btn_LU_sunday: ImageButton get() = findViewById(R.id.btn_LU_sunday)
val Activity.txt_LU_sunday: TextView get() = findViewById(R.id.txt_LU_sunday)
val Activity.txt_airbnbusername: TextView get() = findViewById(R.id.txt_airbnbusername)
