package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.welviro.dmi.models.PinCode
import com.gallanor.danalockde.R

/**
 * Edits the digits of the keypad PIN code LocksettingsDanapadActivity.pinToEdit; save hands the
 * new code back through pinToEdit and pinWasChanged, and the keypad screen writes it to the lock.
 */
class LocksettingsDanapadEditpin : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanapadeditpin)
        findViewById<TextView>(R.id.danapadeditpin_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_danapadeditpin).setOnClickListener { finish() }

        val pin = LocksettingsDanapadActivity.pinToEdit ?: return
        findViewById<EditText>(R.id.danapadeditpin_pin).setText(pin.pinCodeBytes.joinToString("") { it.toString() })
        findViewById<Button>(R.id.btn_save_danapadeditpin).setOnClickListener {
            val digits = findViewById<EditText>(R.id.danapadeditpin_pin).text.toString()
            LocksettingsDanapadActivity.pinToEdit = PinCode(pin.id, pin.status, digits.map { Character.getNumericValue(it).toByte() }.toByteArray())
            LocksettingsDanapadActivity.pinWasChanged = true
            finish()
        }
    }
}
