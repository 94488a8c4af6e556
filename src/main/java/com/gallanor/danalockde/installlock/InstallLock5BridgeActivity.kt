package com.gallanor.danalockde.installlock

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelratro.webservices.danaserver.api.DevicesV1Api
import com.pelratro.webservices.danaserver.model.PairedDevice
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver

class InstallLock5BridgeActivity : AppCompatActivity() {
    private var progressDialog: Dialog? = null

    companion object {
        /**
         * This list lives in the companion object, so it outlasts this activity and is shared by
         * anything that reads it. It holds serial numbers in upper case and is refilled on each
         * successful fetch.
         */
        var pairedLocks = ArrayList<String>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setupbridgelinklocks)

        if(MainActivity.themestyle == "gerdalock"){

        } else {
            val typeface: Typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf" )
            val setupbridgelock_header_ourlock: TextView = findViewById<TextView>(R.id.setupbridgelock_header) as TextView
            setupbridgelock_header_ourlock.typeface = typeface
        }

        val btnback: ImageButton = findViewById<View>(R.id.btn_back_setupbridgelock) as ImageButton
        btnback.setOnClickListener {
            //Wenn wir wieder zurueckgehen wird einfach die aktuelle Activity beendet
            finish()
        }

        val btncontinue: Button = findViewById<View>(R.id.btn_continue_setupbridgelock) as Button
        btncontinue.setOnClickListener {
            // This flag makes the earlier install screens finish themselves in onStart, which ends
            // the whole install flow.
            MainActivity.finishInstallActivities = true
            finish()
        }

        getPairedLocks()

        LocalBroadcastManager.getInstance(this).registerReceiver(
            DANABRIDGE_PAIR, IntentFilter(
                "DANABRIDGE_PAIR"
            ).apply { addAction("DANABRIDGE_UNPAIR") }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            DANABRIDGE_PAIR
        )
    }

    val DANABRIDGE_PAIR: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            // This receiver is registered in onCreate and unregistered in onDestroy. A broadcast
            // without a "value" extra is ignored. DANABRIDGE_UNPAIR unpairs the lock.
            if ((intent?.action.equals("DANABRIDGE_PAIR") || intent?.action.equals("DANABRIDGE_UNPAIR")) && value != null) {
                pairLock(value, intent?.action.equals("DANABRIDGE_UNPAIR"))
            }
        }
    }

    //Wir paaren den Lock mit der Bridge ueber unseren Server (oder entkoppeln ihn mit unpair)
    public fun pairLock(lockToPair:String, unpair:Boolean = false){
        val serialToAdd = InstallLock3Activity.serialToInstall

        //Jetzt schauen wir ob wir den gede elin Key vielleicht in unseren Keys haben
        var mykey:DLKey? = null
        // The last key whose deviceId matches the serial wins, compared case-insensitively. With
        // no match the pairing is aborted before any server call.
        for(k in InstallLock4BridgeActivity.danabridgekeysarray){
            if((k as DLKey).deviceId.uppercase() == serialToAdd.uppercase()){
                mykey = k as DLKey
            }
        }
        //Wenn wir den Key nicht in unserer Liste haben, dann muessen wir abbrechen
        if(mykey == null){
            //Wir zeigen hier einfach mal eine Fehlermeldung
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        //Wir pruefen welchen Usertoken wir haben und geben unserer API diesen Usertoken mit
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // The stored token is encrypted. A missing or empty value means nobody is logged in, and
        // the server call is skipped without any message.
        var dana_usertoken = prefs.getString("com.gallanor.danalockde.usertoken","")
        if(dana_usertoken == null){
            dana_usertoken = ""
        }
        //Nur mit einem Token gehen wir auf den Server
        if(dana_usertoken!!.length > 0){

            val key_value = resources.getString(R.string.dana_blue)

            //Das ist der aktuelle Key fuer unsere Verschluesselung
            val keyfront = "LnzPr"
            // The key is rebuilt from the dana_blue string resource and the fixed prefix.
            // getPairedLocks repeats the same steps, and both must stay identical or one screen
            // can no longer decrypt the token.
            val mynewkey = key_value.reversed().toString().removeRange(0,5).toString()
            val keypt2 = mynewkey.removeRange(0,5).toString()
            val keymid = mynewkey.removeRange(5,mynewkey.length).toString().reversed().toString()
            val keypt1 = keyfront+keymid
            val key = AesCbcWithIntegrity.keys(keypt1+keypt2)

            //Unser Usertoken haben wir verschluesselt gespeichert
            val encryptedusertoken = AesCbcWithIntegrity.CipherTextIvMac(dana_usertoken!!)
            //Wir benutzen also unseren Key um das verschluesselte Dana Servertoken wieder zu entschluesseln
            //Wir benutzen es fuer die Server Api Funktionen
            dana_usertoken = AesCbcWithIntegrity.decryptString(encryptedusertoken,key)

            //Hier kommt Dana Api zum Einsuatz mit der man auf dem Dana Server API funktionen aufrufen kann
            //Das hier ist nur zur Authentifizierung
            DevicesV1Api().apiClient.setAccessToken(dana_usertoken)
            DevicesV1Api().apiClient.setBasePath(danaserver)


            showloading()
            //Das hier ist der Aufruf was wir auf dem Server wollen
            val call = if (unpair) DevicesV1Api().deletePairedDeviceBySerialNumberAsync(serialToAdd, lockToPair)
                else DevicesV1Api().addPairedDeviceBySerialNumberAsync(serialToAdd, lockToPair)
            call.done {
                runOnUiThread {
                    hideloading()
                    getPairedLocks()
                }
            }.fail { exception ->
                runOnUiThread {
                    hideloading()
                    println("DEBUG: getPairedDevicesBySerialNumberAsync .fail called "+exception.getCode() + " " + exception.getResponseBody())
                    // A 401 gets only the login-token message. Any other failure shows the raw
                    // code and response body.
                    if(exception.code == 401){
                        //401 Unauthorized
                        Toast.makeText(
                            this, resources.getString(R.string.loginTokens401),
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }
                    Toast.makeText(
                        this,
                        "ERROR getPairedDevicesBySerialNumberAsync "+exception.getCode() + " " + exception.getResponseBody(),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

        }
    }

    public fun getPairedLocks(){
        val serialToAdd = InstallLock3Activity.serialToInstall

        //Jetzt schauen wir ob wir den gede elin Key vielleicht in unseren Keys haben
        var mykey:DLKey? = null
        for(k in InstallLock4BridgeActivity.danabridgekeysarray){
            if((k as DLKey).deviceId.uppercase() == serialToAdd.uppercase()){
                mykey = k as DLKey
            }
        }
        //Wenn wir den Key nicht in unserer Liste haben, dann muessen wir abbrechen
        if(mykey == null){
            //Wir zeigen hier einfach mal eine Fehlermeldung
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        //Jetzt wollen wir beim Server fragen welche DanaLocks bei diesem Key gepaart sind im DanaServer
        //Wir pruefen welchen Usertoken wir haben und geben unserer API diesen Usertoken mit
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var dana_usertoken = prefs.getString("com.gallanor.danalockde.usertoken","")
        if(dana_usertoken == null){
            dana_usertoken = ""
        }
        //Wenn wir einen Token haben gehen wir auf den Server und schauen uns an welche Locks wir gepaart haben
        if(dana_usertoken!!.length > 0){

            val key_value = resources.getString(R.string.dana_blue)

            //Das ist der aktuelle Key fuer unsere Verschluesselung
            val keyfront = "LnzPr"
            val mynewkey = key_value.reversed().toString().removeRange(0,5).toString()
            val keypt2 = mynewkey.removeRange(0,5).toString()
            val keymid = mynewkey.removeRange(5,mynewkey.length).toString().reversed().toString()
            val keypt1 = keyfront+keymid
            val key = AesCbcWithIntegrity.keys(keypt1+keypt2)

            //Unser Usertoken haben wir verschluesselt gespeichert
            val encryptedusertoken = AesCbcWithIntegrity.CipherTextIvMac(dana_usertoken!!)
            //Wir benutzen also unseren Key um das verschluesselte Dana Servertoken wieder zu entschluesseln
            //Wir benutzen es fuer die Server Api Funktionen
            dana_usertoken = AesCbcWithIntegrity.decryptString(encryptedusertoken,key)

            //Hier kommt Dana Api zum Einsuatz mit der man auf dem Dana Server API funktionen aufrufen kann
            //Das hier ist nur zur Authentifizierung
            DevicesV1Api().apiClient.setAccessToken(dana_usertoken)
            DevicesV1Api().apiClient.setBasePath(danaserver)


            showloading()
            //Das hier ist der Aufruf was wir auf dem Server wollen
            DevicesV1Api().getPairedDevicesBySerialNumberAsync(serialToAdd).done { devices ->
                runOnUiThread {
                    hideloading()
                    // Clearing happens only on success, so a failed request keeps the previous
                    // list on screen.
                    pairedLocks.clear()
                    for(d in (devices as List<PairedDevice>)) {
                        // Serials are stored in upper case to match the case-insensitive
                        // comparisons used elsewhere.
                        val name = d.device.serialNumber.uppercase()
                        pairedLocks.add(name)
                    }
                    createLockList()
                }
            }.fail { exception ->
                runOnUiThread {
                    hideloading()
                    println("DEBUG: getPairedDevicesBySerialNumberAsync .fail called "+exception.getCode() + " " + exception.getResponseBody())
                    if(exception.code == 401){
                        //401 Unauthorized
                        Toast.makeText(
                            this, resources.getString(R.string.loginTokens401),
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }
                    Toast.makeText(
                        this,
                        "ERROR getPairedDevicesBySerialNumberAsync "+exception.getCode() + " " + exception.getResponseBody(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }
    }

    public fun createLockList(){
        // Only V3 keys from MainActivity.mKeys are offered for pairing with the bridge.
        findViewById<RecyclerView>(R.id.setupbridgelockrecyclerView).removeAllViews()

        val onlyV3Keys = ArrayList<DLKey>()
        for (i in MainActivity.mKeys) {
            if(i.type == DLKey.DLKeyType.V3){
                onlyV3Keys.add(i)
            }
        }
        findViewById<RecyclerView>(R.id.setupbridgelockrecyclerView).adapter =
            InstallLock5BridgeAdapter(onlyV3Keys)

        //Und dann wollen wir das die einzelnen Eintraege untereinader angezeigt werden mit dem LinearLayoutmanager
        val layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.setupbridgelockrecyclerView).setLayoutManager(layoutManager)
    }

    fun showloading(){
        // A new dialog is created on every call. hideloading dismisses only the latest one.
        progressDialog =  Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    fun hideloading(){
        if (progressDialog?.isShowing() == true)
            progressDialog?.dismiss()
    }
}
