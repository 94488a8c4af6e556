/*
 * Lets the user assign the lock currently selected in MainActivity to one of three home-screen
 * widget slots, or clear a slot. Each slot is a device id stored uppercase in the "myprefs"
 * SharedPreferences under appwidgetlock1, appwidgetlock2 or appwidgetlock3. updatelocklist reads
 * the three slots, decrypts the stored user keys to turn each id into its alias, and writes the
 * result into the three slot labels. Every add or remove handler first commits the preference,
 * then broadcasts a widget update to all placed PelratroAppWidget instances, then calls
 * updatelocklist and shows a toast. setContentView must run before updatelocklist, because it
 * looks up the label views.
 */
package com.gallanor.danalockde.locksettings

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.PelratroAppWidget
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import org.json.JSONException
import org.json.JSONObject

class LocksettingsWidget : AppCompatActivity() {

    /**
     * Fills the three slot labels: alias when a non-blocked key matches the slot's id, the raw
     * stored id when none matches, widgetnolock text when the slot is empty. The three blocks are
     * identical apart from the key name and the view, and each decrypts the key store on its own.
     */
    fun updatelocklist() {

        // Mode 0 is MODE_PRIVATE; the button handlers write the same file name, so both sides see
        // the same slots.
        val pref = getSharedPreferences("myprefs", 0)

        var lockdevicemac1 = pref.getString("com.gallanor.danalockde.appwidgetlock1", "")
        // getString is typed nullable, so null is folded into the empty string and one isNotEmpty
        // test covers both absent and null.
        if(lockdevicemac1 == null) lockdevicemac1 = ""
        if(lockdevicemac1.isNotEmpty()) {
            val dlmKeys = ArrayList<DLKey>()
            // An empty or missing key store leaves dlmKeys empty, so the label falls back to the
            // stored id instead of an alias.
            var dlmKeysCrypted = pref.getString("com.gallanor.danalockde.userkeys", "")
            if(dlmKeysCrypted == null) dlmKeysCrypted = ""
            if(dlmKeysCrypted.isNotEmpty()){
                //do the decryption process:
                val dline = this.resources.getString(R.string.dana_blue).reversed().removeRange(0,5)    // string ressource
                val dlane = dline.removeRange(0,5)
                val dlone = dline.removeRange(5, dline.length)
                val dlone2 = dlone.reversed()
                // Worked example with a reversed resource "abcdefghijklmn": dline "fghijklmn",
                // dlane "klmn", dlone "fghij", dlone2 "jihgf", giving "LnzPrjihgfklmn".
                val dlanes = "LnzPr" + dlone2 + dlane
                val keys = AesCbcWithIntegrity.keys(dlanes)
                val mcrypttext = AesCbcWithIntegrity.CipherTextIvMac(dlmKeysCrypted)
                // Only JSONException is caught below, so a key string or ciphertext that fails to
                // parse or decrypt escapes from updatelocklist and from onCreate or the click
                // handler that called it.
                val mdata = AesCbcWithIntegrity.decryptString(mcrypttext, keys)
                val dlmKeysA = ArrayList<DLKey>()
                // The two arrays are parsed in separate try blocks, so data holding only "PLCIRS"
                // or only "keys" still yields keys; if mdata is not JSON at all, both fail and the
                // list stays empty.
                try { dlmKeysA.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(mdata).getJSONArray("PLCIRS"))) }
                catch (e: JSONException) { e.printStackTrace() }
                try { dlmKeysA.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(mdata).getJSONArray("keys"))) }
                catch (e: JSONException) { e.printStackTrace() }
                for (dk in dlmKeysA) {
                    // Keys whose deviceId is BLOCKEDLOCK in any letter case are dropped, so they
                    // can never supply an alias.
                    if (!(dk.deviceId.uppercase() == "BLOCKEDLOCK")) {
                        dlmKeys.add(dk)
                    }
                }
            }

            var adlockalias1: String? = null
            // The loop does not stop at a hit, so with duplicate device ids the last matching
            // key's alias is shown. The comparison is case-insensitive on both sides.
            for (dk in dlmKeys) {
                if (lockdevicemac1.uppercase() == dk.deviceId.uppercase()) {
                    adlockalias1 = dk.alias
                }
            }
            // With no matching key, the raw stored id is shown instead of an alias.
            if(adlockalias1 != null) {
                this.findViewById<TextView>(R.id.txt_widget_pos1).text = adlockalias1
            } else{
                this.findViewById<TextView>(R.id.txt_widget_pos1).text = lockdevicemac1
            }
        }
        else{
            // Reached for an absent, null or empty slot, including right after a remove button
            // cleared it.
            this.findViewById<TextView>(R.id.txt_widget_pos1).text = this.getString(R.string.widgetnolock)
        }

        // Slot 2: the same steps as slot 1, reading appwidgetlock2 and writing txt_widget_pos2.
        var lockdevicemac2 = pref.getString("com.gallanor.danalockde.appwidgetlock2", "")
        if(lockdevicemac2 == null) lockdevicemac2 = ""
        if(lockdevicemac2.isNotEmpty()) {
            val dlmKeys = ArrayList<DLKey>()
            var dlmKeysCrypted = pref.getString("com.gallanor.danalockde.userkeys", "")
            if(dlmKeysCrypted == null) dlmKeysCrypted = ""
            if(dlmKeysCrypted.isNotEmpty()){
                //do the decryption process:
                val dline = this.resources.getString(R.string.dana_blue).reversed().removeRange(0,5)    // string ressource
                val dlane = dline.removeRange(0,5)
                val dlone = dline.removeRange(5, dline.length)
                val dlone2 = dlone.reversed()
                val dlanes = "LnzPr" + dlone2 + dlane
                val keys = AesCbcWithIntegrity.keys(dlanes)
                val mcrypttext = AesCbcWithIntegrity.CipherTextIvMac(dlmKeysCrypted)
                val mdata = AesCbcWithIntegrity.decryptString(mcrypttext, keys)
                val dlmKeysA = ArrayList<DLKey>()
                try { dlmKeysA.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(mdata).getJSONArray("PLCIRS"))) }
                catch (e: JSONException) { e.printStackTrace() }
                try { dlmKeysA.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(mdata).getJSONArray("keys"))) }
                catch (e: JSONException) { e.printStackTrace() }
                for (dk in dlmKeysA) {
                    if (!(dk.deviceId.uppercase() == "BLOCKEDLOCK")) {
                        dlmKeys.add(dk)
                    }
                }
            }

            var adlockalias2: String? = null
            for (dk in dlmKeys) {
                if (lockdevicemac2.uppercase() == dk.deviceId.uppercase()) {
                    adlockalias2 = dk.alias
                }
            }
            if(adlockalias2 != null) {
                this.findViewById<TextView>(R.id.txt_widget_pos2).text = adlockalias2
            } else{
                this.findViewById<TextView>(R.id.txt_widget_pos2).text = lockdevicemac2
            }
        }
        else{
            this.findViewById<TextView>(R.id.txt_widget_pos2).text = this.getString(R.string.widgetnolock)
        }

        // Slot 3: the same steps as slot 1, reading appwidgetlock3 and writing txt_widget_pos3.
        var lockdevicemac3 = pref.getString("com.gallanor.danalockde.appwidgetlock3", "")
        if(lockdevicemac3 == null) lockdevicemac3 = ""
        if(lockdevicemac3.isNotEmpty()) {
            val dlmKeys = ArrayList<DLKey>()
            var dlmKeysCrypted = pref.getString("com.gallanor.danalockde.userkeys", "")
            if(dlmKeysCrypted == null) dlmKeysCrypted = ""
            if(dlmKeysCrypted.isNotEmpty()){
                //do the decryption process:
                val dline = this.resources.getString(R.string.dana_blue).reversed().removeRange(0,5)    // string ressource
                val dlane = dline.removeRange(0,5)
                val dlone = dline.removeRange(5, dline.length)
                val dlone2 = dlone.reversed()
                val dlanes = "LnzPr" + dlone2 + dlane
                val keys = AesCbcWithIntegrity.keys(dlanes)
                val mcrypttext = AesCbcWithIntegrity.CipherTextIvMac(dlmKeysCrypted)
                val mdata = AesCbcWithIntegrity.decryptString(mcrypttext, keys)
                val dlmKeysA = ArrayList<DLKey>()
                try { dlmKeysA.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(mdata).getJSONArray("PLCIRS"))) }
                catch (e: JSONException) { e.printStackTrace() }
                try { dlmKeysA.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(mdata).getJSONArray("keys"))) }
                catch (e: JSONException) { e.printStackTrace() }
                for (dk in dlmKeysA) {
                    if (!(dk.deviceId.uppercase() == "BLOCKEDLOCK")) {
                        dlmKeys.add(dk)
                    }
                }
            }

            var adlockalias3: String? = null
            for (dk in dlmKeys) {
                if (lockdevicemac3.uppercase() == dk.deviceId.uppercase()) {
                    adlockalias3 = dk.alias
                }
            }
            if(adlockalias3 != null) {
                this.findViewById<TextView>(R.id.txt_widget_pos3).text = adlockalias3
            } else{
                this.findViewById<TextView>(R.id.txt_widget_pos3).text = lockdevicemac3
            }
        }
        else{
            this.findViewById<TextView>(R.id.txt_widget_pos3).text = this.getString(R.string.widgetnolock)
        }

    }


    /**
     * Builds the screen, fills the labels once, and wires the back button and the six slot
     * buttons. Each slot's handlers touch only that slot's preference key.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingswidget)

        // The two literals differ, so the condition is always true and the custom header font is
        // always applied.
        if("pelratro" != "gerdalock") {
            val lsfont = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.locksettings_widget_header).setTypeface(lsfont)

        }
        // Runs after setContentView because updatelocklist needs the txt_widget_pos views of this
        // layout.
        updatelocklist()
        val btnback = this.findViewById<ImageButton>(R.id.btn_back_locksettings_widget)
        btnback.setOnClickListener {
            finish()
        }
        val btnaddwidget1 = this.findViewById<Button>(R.id.btn_widget_add1)
        btnaddwidget1.setOnClickListener {
            // The lock to assign is the entry of MainActivity.rVkeys at index rVkeys_selected; the
            // !! below throws if that entry is null.
            val localpos = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var dlKey: DLKey? = null
            // Looks up the key only for the toast text; the last case-insensitive match in
            // MainActivity.mKeys wins, and with none dlKey stays null.
            for (dk in MainActivity.mKeys){
                if(dk.deviceId.uppercase() == localpos!!.uppercase()){
                    dlKey = dk
                }
            }
            val pref = getSharedPreferences("myprefs", 0)
            val editor = pref.edit()
            // Stored uppercase; updatelocklist uppercases both sides anyway, so the case of stored
            // ids does not affect matching.
            editor.putString("com.gallanor.danalockde.appwidgetlock1", localpos!!.uppercase())
            // commit writes synchronously, so the new slot value is stored before the update
            // broadcast goes out.
            editor.commit()

            val context = this@LocksettingsWidget
            // An explicit intent aimed at PelratroAppWidget, so only that receiver gets this
            // update action.
            val intent = Intent(context, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Update the widgets via broadcast
            val mAppWidgetManager = AppWidgetManager.getInstance(context)
            // All placed instances of PelratroAppWidget are targeted. With none placed, the array
            // is empty and the broadcast updates nothing.
            val appWidgetIds = mAppWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds)
            sendBroadcast(intent)

            // Refreshes this screen's labels from the value just committed, so slot 1 now shows
            // the new alias or id.
            updatelocklist()
            // If no key matched, dlKey?.alias is null and string concatenation puts the text
            // "null" into the toast.
            val tt = Toast.makeText(context, this.getString(R.string.widgetlockadded1) + " " + dlKey?.alias + " " + this.getString(R.string.widgetlockadded2), Toast.LENGTH_SHORT)
            tt.show()
        }
        // Slot 2 add: the same steps as slot 1, writing appwidgetlock2.
        val btnaddwidget2 = this.findViewById<Button>(R.id.btn_widget_add2)
        btnaddwidget2.setOnClickListener {
            val localpos = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var dlKey: DLKey? = null
            for (dk in MainActivity.mKeys){
                if(dk.deviceId.uppercase() == localpos!!.uppercase()){
                    dlKey = dk
                }
            }
            val pref = getSharedPreferences("myprefs", 0)
            val editor = pref.edit()
            editor.putString("com.gallanor.danalockde.appwidgetlock2", localpos!!.uppercase())
            editor.commit()

            val context = this@LocksettingsWidget
            val intent = Intent(context, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Update the widgets via broadcast
            val mAppWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = mAppWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds)
            sendBroadcast(intent)

            updatelocklist()
            val tt = Toast.makeText(context, this.getString(R.string.widgetlockadded1) + " " + dlKey?.alias + " " + this.getString(R.string.widgetlockadded2), Toast.LENGTH_SHORT)
            tt.show()
        }
        // Slot 3 add: the same steps as slot 1, writing appwidgetlock3.
        val btnaddwidget3 = this.findViewById<Button>(R.id.btn_widget_add3)
        btnaddwidget3.setOnClickListener {
            val localpos = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var dlKey: DLKey? = null
            for (dk in MainActivity.mKeys){
                if(dk.deviceId.uppercase() == localpos!!.uppercase()){
                    dlKey = dk
                }
            }
            val pref = getSharedPreferences("myprefs", 0)
            val editor = pref.edit()
            editor.putString("com.gallanor.danalockde.appwidgetlock3", localpos!!.uppercase())
            editor.commit()

            val context = this@LocksettingsWidget
            val intent = Intent(context, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Update the widgets via broadcast
            val mAppWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = mAppWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds)
            sendBroadcast(intent)

            updatelocklist()
            val tt = Toast.makeText(context, this.getString(R.string.widgetlockadded1) + " " + dlKey?.alias + " " + this.getString(R.string.widgetlockadded2), Toast.LENGTH_SHORT)
            tt.show()
        }
        // Clears slot 1: removing the key makes updatelocklist's getString return the "" default,
        // so the label switches to the widgetnolock text.
        val btnremovewidget1 = this.findViewById<ImageButton>(R.id.btn_widget_remove1)
        btnremovewidget1.setOnClickListener {
            val pref = getSharedPreferences("myprefs", 0)
            val editor = pref.edit()
            editor.remove("com.gallanor.danalockde.appwidgetlock1")
            // Committed before the broadcast and the label refresh, so both already read the
            // cleared slot.
            editor.commit()

            val context = this@LocksettingsWidget
            val intent = Intent(context, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Update the widgets via broadcast
            val mAppWidgetManager = AppWidgetManager.getInstance(context)
            // As with adding, all placed widget instances are told to update, not only those that
            // showed this slot.
            val appWidgetIds = mAppWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds)
            sendBroadcast(intent)

            updatelocklist()
            val tt = Toast.makeText(context, this.getString(R.string.widgetlockremoved), Toast.LENGTH_SHORT)
            tt.show()
        }
        // Slot 2 remove: the same steps as slot 1, clearing appwidgetlock2.
        val btnremovewidget2 = this.findViewById<ImageButton>(R.id.btn_widget_remove2)
        btnremovewidget2.setOnClickListener {
            val pref = getSharedPreferences("myprefs", 0)
            val editor = pref.edit()
            editor.remove("com.gallanor.danalockde.appwidgetlock2")
            editor.commit()

            val context = this@LocksettingsWidget
            val intent = Intent(context, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Update the widgets via broadcast
            val mAppWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = mAppWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds)
            sendBroadcast(intent)

            updatelocklist()
            val tt = Toast.makeText(context, this.getString(R.string.widgetlockremoved), Toast.LENGTH_SHORT)
            tt.show()
        }
        // Slot 3 remove: the same steps as slot 1, clearing appwidgetlock3.
        val btnremovewidget3 = this.findViewById<ImageButton>(R.id.btn_widget_remove3)
        btnremovewidget3.setOnClickListener {
            val pref = getSharedPreferences("myprefs", 0)
            val editor = pref.edit()
            editor.remove("com.gallanor.danalockde.appwidgetlock3")
            editor.commit()

            val context = this@LocksettingsWidget
            val intent = Intent(context, PelratroAppWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Update the widgets via broadcast
            val mAppWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = mAppWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds)
            sendBroadcast(intent)

            // Relabels slot 3 with the widgetnolock text now that its key is gone.
            updatelocklist()
            val tt = Toast.makeText(context, this.getString(R.string.widgetlockremoved), Toast.LENGTH_SHORT)
            tt.show()
        }

    }

}
