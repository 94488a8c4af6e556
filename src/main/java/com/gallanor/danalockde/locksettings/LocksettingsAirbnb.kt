package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallanor.danalockde.R
import com.gallanor.danalockde.serverresponsehelperclasses.ab_appartment
import com.gallanor.danalockde.serverresponsehelperclasses.ab_isassociated

/**
 * The Airbnb listings that can be linked with the selected lock (LocksettingsAirbnbAdapter rows,
 * which send LOCKSETTINGSAIRBNB_RESPONSE_LINK / _UNLINK). misassociated is the listing the lock
 * is linked with.
 */
class LocksettingsAirbnb : AppCompatActivity() {

    companion object {
        var misassociated: ab_isassociated? = null
    }

    val appartments: MutableList<ab_appartment> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsairbnb)
        findViewById<TextView>(R.id.airbnb_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_airbnb).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.AirbnbRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.AirbnbRecyclerView).adapter = LocksettingsAirbnbAdapter(appartments)
    }
}
