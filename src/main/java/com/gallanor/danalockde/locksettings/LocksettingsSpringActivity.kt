/*
 * Shows and edits the lock's BRAKE_AND_GO_BACK setting on a 0 to 20 seek bar, and manages a
 * per-lock UWS flag in SharedPreferences through a switch. onCreate finds the selected key in
 * MainActivity's shared lists and reads the setting from the shared LocksettingsActivity.msettings
 * map. It then labels the value as off, one second or several seconds. The switch is shown only
 * for V3 keys and only when the value is nonzero. The switch on this screen can only clear the
 * flag. onPause copies the last seek bar value back into msettings, so that map must be filled
 * before this screen opens for any change to be kept.
 */
package com.gallanor.danalockde.locksettings

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R

class LocksettingsSpringActivity : AppCompatActivity() {

    /**
     * Last seek bar value. It stays null when msettings or its BRAKE_AND_GO_BACK entry is missing,
     * and then onPause writes nothing.
     */
    var progrees: Int? = null
    var seekbarcontrol: SeekBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsspring)

        if ("pelratro" != "gerdalock") {
            val tf = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.locksettings_spring_header).typeface = tf
        }

        //SwitchUnlockWithoutSpring-hide
        findViewById<ConstraintLayout>(R.id.constraintlayout_UWS).alpha = 0f
        findViewById<Button>(R.id.buttonok_UWS).isEnabled = false

        //unlock without spring
        //read preferences
        var macaddress = ""
        // The device id match ignores case, and the loop does not stop at the first match, so the
        // last matching key in mKeys wins. With no keys, macaddress stays empty and elKey stays
        // null, so the switch is never enabled.
        var elKey: DLKey? = null
        if (MainActivity.rVkeys.isNotEmpty()) {
            val rVkeys_act = MainActivity.rVkeys_selected
            macaddress = MainActivity.rVkeys[rVkeys_act]
            MainActivity.mKeys.forEach { if (it.deviceId.uppercase() == macaddress.uppercase()) elKey = it }
            if (elKey?.type == DLKey.DLKeyType.V3) {}
        }
        val pref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        findViewById<ImageButton>(R.id.btn_back_locksettings_spring).setOnClickListener {
            finish()
        }

        // The key is the package prefix, then "UWS_", then the uppercased device id, so each lock
        // has its own flag. The state is restored before the listener is attached, so restoring it
        // fires no handler.
        if (pref.getBoolean("com.gallanor.danalockde." + "UWS_" + macaddress.uppercase(),false)) {
            findViewById<Switch>(R.id.switch_unlockwithoutspring).isChecked=true
        } else {
            findViewById<Switch>(R.id.switch_unlockwithoutspring).isChecked=false
        }

        // Turning the switch on is refused: the handler flips it back off and shows a warning.
        // That nested isChecked=false re-enters this listener with false, which removes the stored
        // flag. So any attempt to turn it on also clears the preference, and commit writes it at
        // once.
        findViewById<Switch>(R.id.switch_unlockwithoutspring).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<Switch>(R.id.switch_unlockwithoutspring).isChecked=false
                val dialog: AlertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
                dialog.setTitle(resources.getString(R.string.attention))
                dialog.setMessage(resources.getString(R.string.openwithoutspring_ooo))
                // The dialog's only button just dismisses it and changes nothing.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok)) { dialog, which -> return@setButton }
                dialog.show()
            } else {
                val preferenceEditor: SharedPreferences.Editor = pref.edit()
                preferenceEditor.remove("com.gallanor.danalockde." + "UWS_" + macaddress.uppercase())
                preferenceEditor.commit()
            }
        }

        findViewById<Button>(R.id.buttonok_UWS).setOnClickListener {
            //SwitchUnlockWithoutSpring-hide
            findViewById<ConstraintLayout>(R.id.constraintlayout_UWS).alpha = 0f
            findViewById<Button>(R.id.buttonok_UWS).isEnabled = false
        }

        seekbarcontrol = findViewById(R.id.locksettings_spring_seekBar)
        // If msettings or the setting is missing, the method ends here. The seek bar then has no
        // listener and the label keeps its layout text.
        if (LocksettingsActivity.msettings == null) return
        progrees = LocksettingsActivity.msettings!![LockSetting.BRAKE_AND_GO_BACK]
        if (progrees == null) return
        // The range is 0 to 20. Progress is set before the listener is attached, so this first
        // assignment triggers no onProgressChanged.
        seekbarcontrol?.max = 20
        seekbarcontrol?.progress = progrees!!
        val label: View = findViewById(R.id.locksettings_spring_value)
        // Wording by value: 0 gives "off" and hides the switch, 1 uses the singular unit, and 5
        // gives "5" plus the plural unit. The switch is made visible and enabled only for V3 keys.
        if (progrees == null || progrees != 0) {
            if (progrees == null || progrees != 1) {
                (label as TextView).text = progrees.toString() + " " + resources.getString(R.string.seconds)
                if (elKey?.type == DLKey.DLKeyType.V3) {
                    findViewById<Switch>(R.id.switch_unlockwithoutspring).alpha = 1f
                    findViewById<Switch>(R.id.switch_unlockwithoutspring).isEnabled = true
                    findViewById<TextView>(R.id.txt_unlockwithoutspring).alpha = 1f
                }
            } else {
                (label as TextView).text = progrees.toString() + " " + resources.getString(R.string.second)
                if (elKey?.type == DLKey.DLKeyType.V3) {
                    findViewById<Switch>(R.id.switch_unlockwithoutspring).alpha = 1f
                    findViewById<Switch>(R.id.switch_unlockwithoutspring).isEnabled = true
                    findViewById<TextView>(R.id.txt_unlockwithoutspring).alpha = 1f
                }
            }
        } else {
            (label as TextView).text = resources.getString(R.string.off)
            // The switch listener is already attached here, so unchecking the switch also removes
            // this lock's UWS flag. A stored value of 0 therefore clears the flag as soon as the
            // screen opens.
            findViewById<Switch>(R.id.switch_unlockwithoutspring).isChecked=false
            findViewById<Switch>(R.id.switch_unlockwithoutspring).alpha = 0f
            findViewById<Switch>(R.id.switch_unlockwithoutspring).isEnabled = false
            findViewById<TextView>(R.id.txt_unlockwithoutspring).alpha = 0f
        }

        seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This repeats the initial labelling on every change, whether it comes from the user
            // or not, and stores prog for onPause. Moving to 0 unchecks the switch, which clears
            // the flag through the switch listener.
            override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                progrees = prog
                if (prog != 0) {
                    if (prog != 1) {
                        (label as TextView).text = prog.toString() + " " + resources.getString(R.string.seconds)
                        if (elKey?.type == DLKey.DLKeyType.V3) {
                            findViewById<Switch>(R.id.switch_unlockwithoutspring).alpha = 1f
                            findViewById<Switch>(R.id.switch_unlockwithoutspring).isEnabled = true
                            findViewById<TextView>(R.id.txt_unlockwithoutspring).alpha = 1f
                        }
                    } else {
                        (label as TextView).text = prog.toString() + " " + resources.getString(R.string.second)
                        if (elKey?.type == DLKey.DLKeyType.V3) {
                            findViewById<Switch>(R.id.switch_unlockwithoutspring).alpha = 1f
                            findViewById<Switch>(R.id.switch_unlockwithoutspring).isEnabled = true
                            findViewById<TextView>(R.id.txt_unlockwithoutspring).alpha = 1f
                        }
                    }
                } else {
                    (label as TextView).text = resources.getString(R.string.off)
                    findViewById<Switch>(R.id.switch_unlockwithoutspring).isChecked=false
                    findViewById<Switch>(R.id.switch_unlockwithoutspring).alpha = 0f
                    findViewById<Switch>(R.id.switch_unlockwithoutspring).isEnabled = false
                    findViewById<TextView>(R.id.txt_unlockwithoutspring).alpha = 0f
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * This runs on every pause, including leaving through the back button. It updates only the
     * shared msettings map, not SharedPreferences.
     */
    override fun onPause() {
        super.onPause()
        if (progrees == null) return
        if (LocksettingsActivity.msettings == null) return
        LocksettingsActivity.msettings!!.put(LockSetting.BRAKE_AND_GO_BACK, progrees!!)
    }

}
