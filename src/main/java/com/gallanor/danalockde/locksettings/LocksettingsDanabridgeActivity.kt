package com.gallanor.danalockde.locksettings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLV3Key
import com.gallanor.danalockde.R

/**
 * The bridges of the selected lock (LocksettingsDanabridgeAdapter rows). Its companion holds the
 * bridges and the selected one for the bridge Wi-Fi and firmware screens; a row's settings button
 * opens the Wi-Fi screen for that bridge.
 */
class LocksettingsDanabridgeActivity : AppCompatActivity() {

    companion object {
        var danabridgekeysarray = ArrayList<DLV3Key>()
        val mDanaBridgesV3 = HashMap<String, DLDevice>()
        val mAllInstallableDanaBridges = HashMap<String, DLDevice>()
        val mAllInstallableDanaBridges_MacAddress = HashMap<String, String>()
        val mAllInstallableDanaBridges_DLBleScanData = HashMap<String, DLBleScanData>()
        var pairedBridges: Collection<String> = ArrayList()
        var danabridgeSerialToEdit: String? = null
        var selectedDanabridgeSerial: String = ""
        var latestFWURL = ""
        var latestDanabridgeFW = ""
    }

    private val settingsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            danabridgeSerialToEdit = intent.getStringExtra("value")
            selectedDanabridgeSerial = danabridgeSerialToEdit ?: ""
            startActivity(Intent(this@LocksettingsDanabridgeActivity, LocksettingsDanabridgeWifiActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanabridge)
        findViewById<TextView>(R.id.danabridge_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_danabridge).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.DanabridgeRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.DanabridgeRecyclerView).adapter = LocksettingsDanabridgeAdapter(danabridgekeysarray)
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, IntentFilter("DANABRIDGE_SETTINGS"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver)
    }
}
