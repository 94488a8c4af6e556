/*
 * Extension properties on Activity that look up the views of the firmware upgrade layout by id
 * each time one is read. Nothing is cached, and the declared property type sets the type
 * findViewById returns.
 */
package kotlinx.android.synthetic.main.activity_locksettingsfirmwareupgrade

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.gallanor.danalockde.R

// The views of activity_locksettingsfirmwareupgrade as the Kotlin Android Extensions gave them.
val Activity.btn_back_locksettings_firmware: ImageButton get() = findViewById(R.id.btn_back_locksettings_firmware)
val Activity.btn_start1: Button get() = findViewById(R.id.btn_start1)
/**
 * btn_start2 is typed TextView, which a Button in the layout still fits because Button extends
 * TextView. A declared type that the widget is not an instance of throws ClassCastException when
 * the property is read.
 */
val Activity.btn_start2: TextView get() = findViewById(R.id.btn_start2)
val Activity.img_firmwarecompleted: ImageView get() = findViewById(R.id.img_firmwarecompleted)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.txt_progress: TextView get() = findViewById(R.id.txt_progress)
val Activity.txt_status: TextView get() = findViewById(R.id.txt_status)
