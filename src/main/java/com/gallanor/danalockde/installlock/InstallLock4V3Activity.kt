/*
 * Lets the user pick a BRAKE_AND_GO_BACK time of 0 to 20 seconds with a seek bar during lock
 * installation. onCreate reads the starting value from the shared map
 * InstallLock3Activity.msettingsinstallation and keeps the label in step with the bar. The
 * continue button opens InstallLock5V3Activity. onPause writes the chosen value back into the same
 * map.
 */
package com.gallanor.danalockde.installlock

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R

class InstallLock4V3Activity : AppCompatActivity() {

    var seekbarcontrol:SeekBar? = null

    /**
     * Null until a value is read from the map, and while it is null onPause stores nothing.
     */
    var progrees:Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock4_v3)

        if(MainActivity.themestyle == "gerdalock"){

        } else {
            val typeface: Typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf" )
            val header: TextView = findViewById<TextView>(R.id.installlock4_v3_header) as TextView
            header.typeface = typeface
        }

        val btnback: ImageButton = findViewById<View>(R.id.btn_back_installlock4_v3) as ImageButton
        btnback.setOnClickListener {
            //Wenn wir wieder zurueckgehen wird einfach die aktuelle Activity beendet
            finish()
        }

        val btncontinue: Button = findViewById<View>(R.id.btn_continue_installlock4_v3) as Button
        btncontinue.setOnClickListener {
            val intentactivitylistactivity: Intent = Intent(this, InstallLock5V3Activity::class.java)
            startActivity(intentactivitylistactivity)
        }

        seekbarcontrol = findViewById<View>(R.id.installlock4_v3_seekBar) as SeekBar

        // If the map or the key is missing, the bar keeps its layout defaults and gets no
        // listener, so nothing is saved later.
        if(InstallLock3Activity.msettingsinstallation == null){
            return
        }

        progrees = InstallLock3Activity.msettingsinstallation!![LockSetting.BRAKE_AND_GO_BACK]

        if(progrees == null){
            return
        }

        // The max is set first because ProgressBar clamps setProgress to its max, so stored values
        // up to 20 show as they are.
        seekbarcontrol?.max = 20
        seekbarcontrol?.progress = progrees!!

        val label: View = findViewById<View>(R.id.installlock4_v3_value) as TextView
        // Zero shows the off text and one uses the singular unit; for example, 5 reads "5" plus
        // the plural seconds string.
        if(progrees!! == 0){
            (label as TextView).text = resources.getString(R.string.off)
        } else if(progrees!! == 1){
            (label as TextView).text = progrees!!.toString() + " " + resources.getString(R.string.second)
        } else {
            (label as TextView).text = progrees!!.toString() + " " + resources.getString(R.string.seconds)
        }

        //Beim Veraendern der Seekbar merken wir uns den Wert und aktualisieren die Anzeige
        seekbarcontrol?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Every change, whether from the user or from code, overwrites progrees, and
                // onPause stores that value later.
                progrees = progress
                if(progrees == 0){
                    (label as TextView).text = resources.getString(R.string.off)
                } else if(progrees == 1){
                    (label as TextView).text = progrees.toString() + " " + resources.getString(R.string.second)
                } else {
                    (label as TextView).text = progrees.toString() + " " + resources.getString(R.string.seconds)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })
    }

    override fun onStart() {
        super.onStart()
        // InstallLock5BridgeActivity sets this flag on its continue button, so this screen closes
        // itself as soon as it becomes visible again.
        if (MainActivity.finishInstallActivities == true){
            finish()
        }
    }

    //Auch so speichern wir die Daten der Installation
    override fun onPause() {
        super.onPause()
        if(progrees == null){
            return
        }
        if(InstallLock3Activity.msettingsinstallation == null){
            return
        }

        // The map is updated only here, so the value reaches it when the screen pauses, such as
        // when continue opens the next step.
        InstallLock3Activity.msettingsinstallation!!.put(LockSetting.BRAKE_AND_GO_BACK, progrees!!)

    }

}
