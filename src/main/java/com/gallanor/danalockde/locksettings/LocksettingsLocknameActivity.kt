/*
 * Edits the lock name through the static field LocksettingsActivity.newlockname. On open, the text
 * field is prefilled from that field. The back button writes the typed text back into it and
 * finishes, so the caller picks up the new name after this screen closes.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gallanor.danalockde.R

class LocksettingsLocknameActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingslockname)

        // resName is fixed to a value that differs from the compared one, so this branch runs on
        // every create and sets the header font from the bundled asset.
        val resName: String = "pelratro"
        if (resName != "gerdalock") {
            val fontPathRegular: String = "fonts/Maven-Pro-Light-200-Regular.ttf"
            val typefaceRegular: Typeface = Typeface.createFromAsset(
                applicationContext.assets, fontPathRegular)
            findViewById<TextView>(R.id.locksettings_lockname_header).typeface = typefaceRegular
        }

        findViewById<ImageButton>(R.id.btn_back_locksettings_lockname).setOnClickListener {
            val str = findViewById<EditText>(R.id.locksettings_lockname_value).text.toString()
            // Whatever is in the field is stored, including empty text. This happens even when no
            // name was passed in.
            LocksettingsActivity.newlockname = str
            finish()
        }

        // When no name was passed in, the field stays empty and only a short toast is shown.
        if (LocksettingsActivity.newlockname != null) {
            findViewById<EditText>(R.id.locksettings_lockname_value).setText(LocksettingsActivity.newlockname)
        } else {
            Toast.makeText(this, "Did not get lockname", Toast.LENGTH_SHORT).show()
        }
    }
}
