/*
 * Shared static helpers: a dotted version-number comparison, and a request for a fresh user access
 * token. getnewuseraccesstoken limits each caller to one attempt per minute using a timestamp kept
 * in "myprefs". It then decrypts the stored password with a key derived from a string resource and
 * posts a client-credentials request to danaserver. On HTTP 200 the access_token is encrypted with
 * the same key and saved as "usertoken". Results go to the callback, which OkHttp invokes on its
 * background thread after the function has already returned.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity

import android.content.Context
import java.io.IOException
import java.util.Calendar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class SDUhelperclass {

        companion object {

            fun isAlowerthenB(A: String, B: String): Boolean { //format: 1.2.0.0 or ...1.0.0.0. or ..1.0.0.0.0
                val aA: List<String> = A.split(".")
                val aB: List<String> = B.split(".")

                for (i in 0..aA.size - 1) {
                    if (i <= aB.size - 1) {
                        if (aA[i].toInt() < aB[i].toInt()) {
                            return true
                        }
                        if (aA[i].toInt() > aB[i].toInt()) {
                            return false
                        }
                    }
                    if (i == aA.size - 1) {
                        return false
                    }
                }
                return false
            }


            fun getnewuseraccesstoken(caller: String, callback: (Boolean, String) -> Unit) {

                val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                val currenttime = Calendar.getInstance().timeInMillis
                val ac_lastnewtokentimestamp = sharedPref.getLong("com.gallanor.danalockde.getnewuseraccesstokentimestamp_$caller", currenttime)
                // On the first call, the default equals currenttime, so the difference is 0 and
                // the request proceeds. A request 30000 ms after the last one falls inside
                // 1..60000 and is rejected.
                val timequotmillis = currenttime - ac_lastnewtokentimestamp

                //react fetching new token only every 1 minute
                if (timequotmillis <= 60000 && timequotmillis >= 1) {
                    callback.invoke(false, "new token was recently requested already, to avoid loop there can only be one new token request per minute")
                    println("_:_:_ GET oauth/v2/user/token, new token was recently requested already")
                    return
                }

                // The timestamp is committed before the credential checks and the request, so
                // every attempt that gets this far, failed or not, starts a new one-minute window
                // for this caller.
                with(sharedPref.edit()) {
                    putLong("com.gallanor.danalockde.getnewuseraccesstokentimestamp_$caller", currenttime)
                    commit()
                }

                var userusername = sharedPref.getString("com.gallanor.danalockde.userusername", "") ?: ""
                if (userusername.isEmpty()) {
                    callback.invoke(false, "Error username isEmpty")
                    return
                }

                var userpassword = sharedPref.getString("com.gallanor.danalockde.userpassword", "") ?: ""
                if (userpassword.isEmpty()) {
                    callback.invoke(false, "Error usertoken isEmpty")
                    return
                }

                // Derive the key for the stored password from the dana_blue resource
                val dana_blue = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
                // The key string is "LnzPr" plus two pieces cut from the reversed resource.
                // keypartb is the reversed text after its first ten characters; keypartc is
                // characters six to ten of the reversed text, reversed back. The resource needs at
                // least ten characters, or removeRange throws.
                var keypartc = dana_blue.reversed().removeRange(0, 5)
                var keypartb = keypartc.removeRange(0, 5)
                keypartc = keypartc.removeRange(5, keypartc.length).reversed()
                val key = AesCbcWithIntegrity.keys("LnzPr$keypartc$keypartb")

                // The stored password is in the string form of CipherTextIvMac, the same form this
                // function writes for the token below.
                var UStoken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), key)

                // get access token
                val json: MutableMap<String, String> = HashMap()
                json["grant_type"] = "client_credentials"
                json["client_id"] = "pelratro-android"

                val client = OkHttpClient()
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, JSONObject(json as Map<*, *>).toString())
                val url = "$danaserver/oauth/v2/user/token"
                val request = Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", myBase64encoder.getAuthenticationToken(userusername, UStoken))
                        .build()

                // enqueue returns immediately, and the outcome reaches the caller only through
                // callback, on an OkHttp worker thread.
                client.newCall(request).enqueue(object : Callback {

                    override fun onFailure(call: Call, e: IOException) {
                        callback.invoke(false, "Error Server onFailure $e")
                    }

                    override fun onResponse(call: Call, response: Response?) {
                        // The body can be read only once, so it is read before the status check
                        // and reused in the error message.
                        val responsebody = response?.body()?.string()
                        println("_:_:_ GET oauth/v2/user/token, response code: " + response?.code())
                        if (response != null && response.code() == 200) {
                            var accessToken = ""
                            try { // parse the JSON object to extract the access token
                                val mySO = JSONObject(responsebody)
                                val iter = mySO.keys()
                                while (iter.hasNext()) {
                                    val key = iter.next()
                                    if (key == "access_token") {
                                        accessToken = mySO.get(key).toString()
                                    }
                                }
                            } catch (ioe: IOException) {
                                ioe.printStackTrace()
                            } catch (ioe: JSONException) {
                                ioe.printStackTrace()
                            } catch (ioe: NullPointerException) {
                                ioe.printStackTrace()
                            }
                            // When the response has no access_token, the function returns without
                            // calling callback.
                            if (accessToken == "") {
                                return
                            }

                            //Access token aquired? then save it
                            val accessTokendata = AesCbcWithIntegrity.encrypt(accessToken, key)

                            val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            with(sharedPref.edit()) {
                                //Then save it
                                putString("com.gallanor.danalockde.usertoken", accessTokendata.toString())
                                commit()
                            }

                            //Trigger callback func where we left.
                            callback.invoke(true, "")

                        } else {
                            // This covers any non-200 code and a null response; the message
                            // includes the code and the raw body.
                            callback.invoke(false, "Error Server Responded ${response?.code()} ${responsebody}")
                        }
                    }
                })
            }

        }

}
