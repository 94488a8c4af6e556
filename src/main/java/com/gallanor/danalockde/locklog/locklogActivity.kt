/*
 * Shows the access log of the lock picked in MainActivity. getlog finds the key for the selected
 * device, decrypts the stored user token, and fetches the device's activities from the server on a
 * background thread. The callback then hops back to the UI thread and calls createlogtable.
 * createlogtable drops entries far in the future, sorts the rest newest first, and groups them
 * under day headers: today, each of the five days before, and older. A loading dialog stays open
 * from the request until a response or failure arrives.
 */
package com.gallanor.danalockde.locklog

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SimpleSectionedRecyclerViewAdapter
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ll_activity
import com.gallanor.danalockde.serverresponsehelperclasses.mc_locklog
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class locklogActivity : AppCompatActivity() {

    /**
     * Parsed server response, written on the UI thread in the 200 branch of getlog and read by
     * createlogtable; stays null until a successful response.
     */
    var mlocklogs: mc_locklog?=null
    private var progressDialog: Dialog? = null
    /**
     * Filled by createlogtable with every activity that passes its future-time cutoff, before
     * sorting.
     */
    var locklog_values= ArrayList<ll_activity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locklog)

        // The two literals differ, so the custom font is always applied to both header views.
        if ("pelratro" != "gerdalock"){
            val font3 = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.locklog_header).typeface = font3
            findViewById<TextView>(R.id.locklog_lockname).typeface = font3
        }




        // Returns at once; the list appears later, when the asynchronous request completes.
        getlog()

        findViewById<ImageButton>(R.id.btn_back_locklog).setOnClickListener {
            finish()
        }

    }//end oncreate

    /**
     * Runs again on its own after a 401 once the token refresh succeeds, so each run re-reads the
     * key, the token and the dialog state from scratch.
     */
    fun getlog(){
        if (MainActivity.rVkeys.isEmpty()){
            Toast.makeText(this,"rVKey.isEmpty",Toast.LENGTH_SHORT).show()
            hideloading()
            return
        }
        // rVkeys_selected indexes into rVkeys; that device id is then matched case-insensitively
        // against MainActivity.mKeys, and the last match wins.
        val rvDeviceid = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var selkey: DLKey?=null
        for (key in MainActivity.mKeys){
            if (key.deviceId.uppercase() == rvDeviceid.uppercase()){
                selkey = key
            }
        }

        if (selkey == null){
            Toast.makeText(this,"Key == null",Toast.LENGTH_SHORT).show()
            hideloading()
            return
        }

        findViewById<TextView>(R.id.locklog_lockname).text = selkey.alias

        // Every later exit (empty token, response, failure) closes this dialog again.
        showloading()

        val prefs = getSharedPreferences("myprefs",MODE_PRIVATE)
        var usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""

        // With no stored token, no request is sent and the loading dialog is closed.
        if (usertoken.isEmpty()) hideloading()
        if (usertoken.isNotEmpty()){

            // derive the token password from the dana_blue resource
            val blue = resources.getString(R.string.dana_blue)
            val str1 = blue.reversed()
            // The removeRange calls need dana_blue to have at least ten characters, or they throw.
            val str2 = str1.removeRange(0, 5)
            val str3 = str2.removeRange(5, str2.length)
            val str4 = str3.reversed()
            val str5 = str2.removeRange(0, 5)
            // str4 is the five characters that sit just before the last five of dana_blue, in
            // their original order, and str5 is the part of dana_blue before those ten characters,
            // reversed.
            val str6 = "LnzPr$str4$str5"

            val secretKeys = AesCbcWithIntegrity.keys(str6)

            // The stored preference value is parsed as ciphertext, IV and MAC, and decryptString
            // replaces usertoken with the plaintext bearer token.
            val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
            usertoken = AesCbcWithIntegrity.decryptString(cipherTextIvMac,secretKeys)

            ///ekey/v3/devices/{device_id}/activities


            val url = danaserver +"/ekey/v3/devices/$rvDeviceid/activities"
            val request = Request.Builder().url(url).get().addHeader("Authorization","Bearer $usertoken").build()

            val client = OkHttpClient()

            // OkHttp runs these callbacks off the main thread, which is why every view, Toast and
            // dialog call below goes through runOnUiThread.
            client.newCall(request).enqueue(object: Callback{
                override fun onResponse(call: Call, response: Response?) {

                    // Closes the dialog for every status code before the branches run.
                    runOnUiThread { hideloading() }
                    // The body can be read only once, so it is read here before the status check.
                    val body = response?.body()?.string()

                    if (response?.code() == 200){

                        runOnUiThread {

                            val gson = GsonBuilder().create()
                            mlocklogs = gson.fromJson(body, mc_locklog::class.java)
                            // Posted as a separate task, so the table is built after this parsing
                            // block has finished.
                            runOnUiThread { createlogtable() }
                        }
                    }else if(response?.code() == 401){
                        // Asks for a new access token; on success getlog retries the whole
                        // request, otherwise the returned message s is shown.
                        SDUhelperclass.getnewuseraccesstoken("getlog"){b, s ->
                            runOnUiThread {
                                if (b){
                            getlog()
                        } else{
                            runOnUiThread {
                                Toast.makeText(this@locklogActivity,s,Toast.LENGTH_LONG).show()
                            }
                        }
                    }}
                    } else if (response?.code() == 404){
                        runOnUiThread {
                            Toast.makeText(this@locklogActivity,resources.getString(R.string.nopermission)+" (404)",Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@locklogActivity,"Error ${response?.code()}",Toast.LENGTH_SHORT).show()
                        }
                    }


                }

                // Network errors only close the dialog and print the error; nothing is shown to
                // the user.
                override fun onFailure(call: Call, e: IOException) {

                    runOnUiThread { hideloading() }
                    println("onFailure did not get log. Error $e")

                }


            } )

        }

    }

    /**
     * Does nothing when no response has been parsed.
     */
    fun createlogtable() {

        if (mlocklogs == null) return

        val millisedates = Calendar.getInstance().timeInMillis
        // Converts the device clock to seconds, the same unit as the activity timestamps.
        val servertimecurrent = (millisedates / 1000).toInt()

        mlocklogs!!.activities.forEach {

            // skip entries lying more than 12 hours in the future
            val ahead_of_now = it.timestamp - servertimecurrent
            // 43200 seconds is 12 hours; for example, an entry 50000 seconds ahead of the device
            // clock is dropped, and one 40000 seconds ahead is kept.
            if (ahead_of_now > 43200) return@forEach

            locklog_values.add(it)

        }

        // Newest first, so the day groups below fill in from today backwards and each group stays
        // contiguous.
        val sortedvalues = locklog_values.sortedBy { it.timestamp }.reversed()

        // This plain adapter is later wrapped by the sectioned adapter, which reads it back from
        // the view.
        findViewById<RecyclerView>(R.id.locklogrecyclerView).adapter = locklogAdapter(sortedvalues)

        //Generate Array List of Sections
        val layout = LinearLayoutManager(this,androidx.recyclerview.widget.RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.locklogrecyclerView).layoutManager = layout
        val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()

        //Sections: today, each of the five days before, then everything older



        val today = SimpleDateFormat("dd.MM").format(Date())


        // Each Calendar is shifted back 0 to 5 days from now in the device time zone, so the
        // groups follow calendar days, not 24-hour windows.
        val currentdate = Calendar.getInstance()
        val minus1date = Calendar.getInstance()
        minus1date.add(Calendar.DAY_OF_YEAR,-1)
        val minus2date = Calendar.getInstance()
        minus2date.add(Calendar.DAY_OF_YEAR,-2)
        val minus3date = Calendar.getInstance()
        minus3date.add(Calendar.DAY_OF_YEAR,-3)
        val minus4date = Calendar.getInstance()
        minus4date.add(Calendar.DAY_OF_YEAR,-4)
        val minus5date = Calendar.getInstance()
        minus5date.add(Calendar.DAY_OF_YEAR,-5)

        //Create temp Arraylists:
        val ldate1 = ArrayList<ll_activity>()
        val ldate2 = ArrayList<ll_activity>()
        val ldate3 = ArrayList<ll_activity>()
        val ldate4 = ArrayList<ll_activity>()
        val ldate5 = ArrayList<ll_activity>()
        val ldate6 = ArrayList<ll_activity>()
        val ldate7 = ArrayList<ll_activity>()



            sortedvalues.forEach {

                // Timestamps are seconds since the epoch; Date needs milliseconds.
                val datum = Date(it.timestamp * 1000L)
                // Formatting with the year keeps the same day and month from a past year out of
                // the recent groups.
                val formatdate = SimpleDateFormat("dd.MM.yyyy").format(datum)
                val currentdateformat = SimpleDateFormat("dd.MM.yyyy").format(currentdate.time)
                val minus1dateformat = SimpleDateFormat("dd.MM.yyyy").format(minus1date.time)
                val minus2dateformat = SimpleDateFormat("dd.MM.yyyy").format(minus2date.time)
                val minus3dateformat = SimpleDateFormat("dd.MM.yyyy").format(minus3date.time)
                val minus4dateformat = SimpleDateFormat("dd.MM.yyyy").format(minus4date.time)
                val minus5dateformat = SimpleDateFormat("dd.MM.yyyy").format(minus5date.time)


                // The first matching date decides the group; anything older than five days, or
                // dated after today but within the 12-hour cutoff, falls into ldate7.
                if (formatdate == currentdateformat)
                {ldate1.add(it)}
                else if (formatdate == minus1dateformat){ldate2.add(it)}
                else if(formatdate == minus2dateformat){ldate3.add(it)}
                else if(formatdate == minus3dateformat){ldate4.add(it)}
                else if(formatdate == minus4dateformat){ldate5.add(it)}
                else if(formatdate == minus5dateformat){ldate6.add(it)}
                else{ldate7.add(it)}

            }

            //calculate sectionsposition:
            val ldate2Pos = ldate1.size
            // Each header's position is the count of all earlier groups; for example, sizes 3, 0,
            // 2 put the two-days-ago header at position 3.
            val ldate3Pos = ldate2Pos + ldate2.size
            val ldate4Pos = ldate3Pos + ldate3.size
            val ldate5Pos = ldate4Pos + ldate4.size
            val ldate6Pos = ldate5Pos + ldate5.size
            val ldate7Pos = ldate6Pos + ldate6.size

            // Headers are added only for non-empty groups, so an empty day gets no header.
            if (ldate1.size != 0)  sections.add(SimpleSectionedRecyclerViewAdapter.Section(0, resources.getString(R.string.today))) //Today 0
            if (ldate2.size != 0)  sections.add(SimpleSectionedRecyclerViewAdapter.Section(ldate2Pos, resources.getString(R.string.yesterday)))
            if (ldate3.size != 0)  sections.add(SimpleSectionedRecyclerViewAdapter.Section(ldate3Pos,resources.getString(R.string.twodaysago)))
            if (ldate4.size != 0)  sections.add(SimpleSectionedRecyclerViewAdapter.Section(ldate4Pos,resources.getString(R.string.threedaysago)))
            if (ldate5.size != 0)  sections.add(SimpleSectionedRecyclerViewAdapter.Section(ldate5Pos,resources.getString(R.string.fourdaysago)))
            if (ldate6.size != 0)  sections.add(SimpleSectionedRecyclerViewAdapter.Section(ldate6Pos,resources.getString(R.string.fivedaysago)))
            if (ldate7.size != 0)  sections.add(SimpleSectionedRecyclerViewAdapter.Section(ldate7Pos,resources.getString(R.string.before)))




        // Wraps the plain adapter so the section headers, using the section layout and its text
        // view, are inserted at the computed positions.
        val mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(this@locklogActivity, R.layout.section, R.id.section_text, findViewById<RecyclerView>(R.id.locklogrecyclerView).adapter)

        //Add your adapter to the sectionAdapter
        mSectionedAdapter.setSections(sections.toTypedArray())
        findViewById<RecyclerView>(R.id.locklogrecyclerView).adapter = mSectionedAdapter


    } //end func createlogtable


    fun showloading() {
        // Builds a new non-cancelable dialog with a transparent background on each call; the field
        // keeps only the newest one.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading(){
        // Safe to call when no dialog was ever shown, because the null-safe check skips the
        // dismiss.
        if (progressDialog?.isShowing == true){
            progressDialog?.dismiss()
        }
    }

}
