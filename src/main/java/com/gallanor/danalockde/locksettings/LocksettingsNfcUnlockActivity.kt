/*
 * Lets the user mark the selected key for NFC unlock and write that key to an NFC tag. The switch
 * adds or removes the upper-cased key string in a string set in shared preferences through
 * modifySet. The write button opens a non-cancelable dialog and enables foreground dispatch, so a
 * tag tapped within five seconds arrives in onNewIntent and is written as a one-record NDEF URI
 * message. Each write outcome, the timeout and onPause all end in disableNFCReader, which closes
 * the dialog and stops dispatch. The selected key is read from MainActivity.rVkeys at
 * rVkeys_selected whenever it is needed.
 */
package com.gallanor.danalockde.locksettings

import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Bundle
import android.os.Handler
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R

import java.io.IOException
import java.util.Calendar

class LocksettingsNfcUnlockActivity : AppCompatActivity() {
    var mAdapter: NfcAdapter? = null
    var mPendingIntent: PendingIntent? = null
    var writingTagFilters: Array<IntentFilter>? = null
    /**
     * True from presentNfcReaderAlert until disableNFCReader. It blocks a second dialog from
     * opening and makes disabling a no-op when no scan is running.
     */
    var nfcScanningInProgess:Boolean = false
    /**
     * Start time of the latest scan. Each delayed timeout compares its own start time against this
     * so that it only ends the scan it belongs to.
     */
    var nfcScanningPrgressId:Long? = null

    var myTag: Tag? = null

    private var progressDialog: Dialog? = null

    /**
     * Reads the stored set, adds or removes value in a copy, and writes the copy back with apply,
     * which saves asynchronously. Example: with {"A1"} stored, adding "B2" stores {"A1","B2"}.
     * Removing a value that is absent still rewrites the same set.
     */
    fun modifySet(value: String, deleteValue: Boolean) {
        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Work on a copy; the set returned by getStringSet must not be modified in place
        var myStringSet: MutableSet<String>? = settings.getStringSet("com.gallanor.danalockde.currentNFClocks", HashSet())?.let { HashSet(it) }
        if (myStringSet != null) {
            //To Delete value from sharedpreference
            if (deleteValue) {
                myStringSet.remove(value)
            } else {
                myStringSet.add(value)
            }
            val editor : SharedPreferences.Editor = settings.edit()
            editor.putStringSet("com.gallanor.danalockde.currentNFClocks", myStringSet).apply()
        } else {
            println("*_* currentNFClocks == null")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsnfcunlock)

        val resName: String = "pelratro"
        if (resName != "gerdalock") {
            val fontPathRegular: String = "fonts/Maven-Pro-Light-200-Regular.ttf"
            val typefaceRegular: Typeface = Typeface.createFromAsset(
                applicationContext.assets, fontPathRegular)
            findViewById<TextView>(R.id.nfcunlock_header).typeface = typefaceRegular
        }

        // The switch is reset before its listener is attached. Turning it on below for an
        // already-stored key therefore fires no listener and writes nothing.
        findViewById<Switch>(R.id.switch_nfcunlock_active).isChecked = false

        findViewById<ImageButton>(R.id.btn_back_nfcunlock).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.btn_nfcunlock_writetag).setOnClickListener {
            presentNfcReaderAlert()
        }

        if (MainActivity.rVkeys == null) {
            Toast.makeText(this, "rVkeys == null", Toast.LENGTH_LONG).show()
        }
        var keyStr: String = MainActivity.rVkeys!![MainActivity.rVkeys_selected] as String
        // Stored entries are upper-cased the same way, so this lookup matches regardless of how
        // the key is cased in rVkeys.
        keyStr = keyStr.toUpperCase()

        val mArrayList: MutableSet<String> = HashSet()

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val myStringSet: Set<String>? = settings.getStringSet("com.gallanor.danalockde.currentNFClocks", mArrayList)

        // Falls back to an empty set when nothing is stored, so contains below always has a set to
        // check.
        var myStringSetOrEmpty: Set<String> = mArrayList
        if (myStringSet != null && !myStringSet.isEmpty()) myStringSetOrEmpty = myStringSet


        if (myStringSetOrEmpty.contains(keyStr)) {
            findViewById<Switch>(R.id.switch_nfcunlock_active).isChecked = true
        }

        // The listener reads the selected key again when toggled instead of reusing keyStr from
        // onCreate.
        findViewById<Switch>(R.id.switch_nfcunlock_active).setOnCheckedChangeListener { switch, isChecked ->
            var keyStr: String = MainActivity.rVkeys!![MainActivity.rVkeys_selected] as String
            keyStr = keyStr.toUpperCase()

            if (isChecked) {
                modifySet(keyStr, false)
            } else {
                modifySet(keyStr, true)
            }

        }

        // Without an adapter, onCreate returns before mPendingIntent is created. The write button
        // still opens the dialog, the null-safe adapter calls do nothing, and the timeout closes
        // the dialog after five seconds.
        mAdapter = NfcAdapter.getDefaultAdapter(this)
        println("*_* mAdapter: " + mAdapter)
        // Check for available NFC Adapter
        if (mAdapter == null) {
            Toast.makeText(this, "This Device does not support NFC", Toast.LENGTH_LONG).show()
            return
        }

        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent.
        // FLAG_MUTABLE lets the system add the tag extra to the intent.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
    }
    fun presentNfcReaderAlert() {
        if (nfcScanningInProgess) {
            println("*_* nfc scan is already in progress..")
            return
        }

        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val textView = progressDialog!!.findViewById<TextView>(R.id.id_tv_loadingmsg)
        textView.text = this.resources.getString(R.string.present_nfctag)
        progressDialog!!.show()


        // Passing null filters and tech lists makes this activity receive any tag discovered while
        // it is in the foreground.
        mAdapter?.enableForegroundDispatch(this, mPendingIntent, null, null)

        nfcScanningInProgess = true
        // A new scan cannot start while one is in progress, so a different id only appears after a
        // disable followed by a new start within the five seconds. The older timeout then leaves
        // the newer scan running.
        val progressid = Calendar.getInstance().timeInMillis
        nfcScanningPrgressId = progressid

        // Close the reader after 5 seconds unless a newer scan was started meanwhile
        Handler().postDelayed(({
            if ((nfcScanningPrgressId == null) || (progressid != nfcScanningPrgressId)) {
                println("*_* dont cancel reader dialog.. new progress")
            } else {
                println("*_* cancel reader dialog")
                disableNFCReader()
            }
        }), 5000)


    }
    /**
     * Safe to call repeatedly: only the first call after a start dismisses the dialog and disables
     * dispatch.
     */
    fun disableNFCReader() {
        if (nfcScanningInProgess) {
            hideloading()
            mAdapter?.disableForegroundDispatch(this@LocksettingsNfcUnlockActivity)
            nfcScanningInProgess = false
        }
    }
    fun hideloading() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

        // Foreground dispatch may only stay enabled while the activity is resumed, so any open
        // scan is ended here.
        disableNFCReader()
    }
    /**
     * @param intent intent object to fetch the tag object reference
     * Writes the selected lock's MAC address to the discovered tag
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        var keyStr: String = MainActivity.rVkeys!![MainActivity.rVkeys_selected] as String
        keyStr = keyStr.toUpperCase()

        // The same upper-cased key string that modifySet stores is what gets written to the tag.
        writeNDEFMessageToTag(keyStr, intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG))
    }

    /**
     * @param macAddress
     * @param tag        Write message to tag
     */
    private fun writeNDEFMessageToTag(macAddress: String, tag: Tag?) {
        // The message is built before connecting so its byte size can be checked against the tag's
        // capacity.
        val nDefMessage: NdefMessage = createNDEFMessage(macAddress.toString())
        try {
            // If the tag is already formatted, just write the message to it
            val ndef: Ndef? = Ndef.get(tag)
            if (ndef != null) {
                ndef.connect()
                // Check if there's enough space on the tag for the message
                val size: Int = nDefMessage.toByteArray().size
                val maxSize: Int = ndef.getMaxSize()
                if (maxSize < size) {
                    Toast.makeText(
                        this,
                        "Message too large for NFC tag",
                        Toast.LENGTH_LONG
                    ).show()
                    disableNFCReader()
                    return
                }
                // Make sure the tag is writable
                if (!ndef.isWritable) {
                    Toast.makeText(
                        this,
                        "Tag is read-only.",
                       Toast.LENGTH_LONG
                    ).show()
                    disableNFCReader()
                    return
                }
                ndef.writeNdefMessage(nDefMessage)
                ndef.close()
                Toast.makeText(this,
                    this.resources.getString(R.string.nfctag_programmed), Toast.LENGTH_LONG
                ).show()
                disableNFCReader()
                return
            }
            val format: NdefFormatable? = NdefFormatable.get(tag)
            if (format != null) {
                // This inner catch only handles IOException from connecting or formatting. Other
                // exceptions reach the outer catch.
                try {
                    format.connect()
                    format.format(nDefMessage)
                    format.close()
                    Toast.makeText(
                        this,
                        "Tag successfully programmed.",
                        Toast.LENGTH_LONG
                    ).show()
                    disableNFCReader()
                } catch (ex: IOException) {
                    Toast.makeText(
                        this,
                        "Failed to format tag.",
                        Toast.LENGTH_LONG
                    ).show()
                    disableNFCReader()
                    return
                }
            } else {
                Toast.makeText(
                    this,
                    "NDEF is not supported.",
                    Toast.LENGTH_LONG
                ).show()
                disableNFCReader()
            }
        } catch (ex: Exception) {
            Toast.makeText(
                this,
                "Exception: " + ex.message,
                Toast.LENGTH_LONG
            ).show()
            disableNFCReader()
        }
    }

    /**
     * @param macAddress
     * @return NDEF message
     * Create NDEF message holding a URI record with the MAC address
     */
    private fun createNDEFMessage(macAddress: String): NdefMessage {
        // The key string is appended unescaped to a fixed URI prefix as its mac query parameter.
        val rtdUriRecord: NdefRecord = NdefRecord.createUri("https://deeplinks.example/?mac="+macAddress)

        return NdefMessage(rtdUriRecord)
    }


}
