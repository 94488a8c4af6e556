/*
 * Draws a home-screen widget with up to three lock slots and turns taps on their buttons into lock
 * or unlock commands. onUpdate reads the chosen lock ids from the "myprefs" shared preferences
 * (keys appwidgetlock1 to appwidgetlock3). It decrypts the stored "userkeys" JSON to find each
 * lock's alias, then points every button at a broadcast carrying a slot-specific action back to
 * this class. onReceive maps each action to a WidgetService start with the lock id and a LOCK or
 * UNLOCK command, and shows a connecting status. A later "WIDGET_DONE" broadcast shows the result
 * message and hides it again after a delay.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity

import android.app.ActivityManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.RemoteViews

import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of App Widget functionality.
 */
class PelratroAppWidget : AppWidgetProvider() {
    /**
     * Action strings for the six buttons. onUpdate puts them on the click intents and onReceive
     * compares against them, so a value must stay the same in both places and differ from every
     * other action, including "WIDGET_DONE".
     */
    var CLICK_ACTION_UNLOCK1 = "CLICKED_UNLOCK1"
    var CLICK_ACTION_LOCK1 = "CLICKED_LOCK1"
    var CLICK_ACTION_UNLOCK2 = "CLICKED_UNLOCK2"
    var CLICK_ACTION_LOCK2 = "CLICKED_LOCK2"
    var CLICK_ACTION_UNLOCK3 = "CLICKED_UNLOCK3"
    var CLICK_ACTION_LOCK3 = "CLICKED_LOCK3"

    /**
     * Builds one full RemoteViews per widget id and pushes it at the end of each iteration. Every
     * instance therefore gets the same content, since nothing here depends on the id itself.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        println("widget onUpdate")

        for (appWidgetId in appWidgetIds) {
            // A fresh RemoteViews each time means any status text set by onReceive is dropped on a
            // full update.
            val views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
            // Hides the status line, which onReceive shows while a command is running.
            views.setViewVisibility(R.id.widget_loading, View.INVISIBLE)

            // Mode 0 is MODE_PRIVATE. The same file and key names are read again in onReceive, so
            // the slot ids stay in step between drawing and handling a tap.
            var prefs = context.getSharedPreferences("myprefs", 0)

            // An empty or missing value means slot one is unassigned. Slot one's rows are never
            // hidden; only its label changes to "no lock".
            var widgetlock1 = prefs.getString("com.gallanor.danalockde.appwidgetlock1", "") ?: ""
            //select correct keyvalue from lockid stored in app

            if(widgetlock1.length>0) {
                var listofKeys = ArrayList<DLKey>()
                // The key list is stored encrypted; when it is empty, no aliases can be found and
                // the label falls back to the raw lock id.
                var jsoncryptedkeys = prefs.getString("com.gallanor.danalockde.userkeys","") ?: ""
                if(jsoncryptedkeys.length>0) {
                    var dana_blue = context.resources.getString(R.string.dana_blue)
                    // Reverses the resource string and drops the first five characters of the
                    // result, which are the original's last five. A 20-character resource leaves
                    // 15 here. The resource must have at least ten characters, or a removeRange
                    // call below throws IndexOutOfBoundsException.
                    var primaryKeyTemp = dana_blue.reversed().toString().removeRange(0, 5).toString()
                    // Joins the fixed five-character prefix, the first five characters of
                    // primaryKeyTemp put back in forward order, and the rest of primaryKeyTemp.
                    // For a 20-character resource that gives 5 + 5 + 10 = 20 characters.
                    var finalPrimaryKey = "LnzPr" +
                        primaryKeyTemp.removeRange(5, primaryKeyTemp.length).reversed().toString() +
                        primaryKeyTemp.removeRange(0, 5)
                    // Turns the derived string into the cipher and integrity key pair expected by
                    // decryptString.
                    var keys = AesCbcWithIntegrity.keys(finalPrimaryKey)
                    // Parses the stored string into its IV, MAC and ciphertext parts.
                    var byteswithiv = AesCbcWithIntegrity.CipherTextIvMac(jsoncryptedkeys)
                    // Decryption exceptions are not caught here, so they propagate out of onUpdate
                    // and skip the rest of the update.
                    var jsonallkeys = AesCbcWithIntegrity.decryptString(byteswithiv, keys)

                    var keysListv2 = ArrayList<DLKey>()
                    // Each format is parsed in its own try block, so a missing or malformed
                    // "PLCIRS" array still lets the "keys" array load, and the reverse. A JSON
                    // text that fails to parse at all leaves the list empty.
                    try {
                        keysListv2.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(jsonallkeys).getJSONArray("PLCIRS")))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    try {
                        keysListv2.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(jsonallkeys).getJSONArray("keys")))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    //here we have combined keysListv2 from the json

                    for (key in keysListv2) {
                        // Keys whose device id is "BLOCKEDLOCK" in any letter case are left out,
                        // so they can never supply an alias.
                        if (key.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                            listofKeys.add(key)
                        }
                    }

                    //now we have filled the listofKeys
                }

                // The loop has no break, so when several keys share the chosen id, the last one's
                // alias wins.
                var alias: String? = null
                for(keyitem in listofKeys) {
                    // Ids are compared case-insensitively, matching the upper-cased id that
                    // onReceive later sends to the service.
                    if(widgetlock1.toUpperCase()==keyitem.deviceId.toUpperCase()) {
                        //correct lock here
                        alias = keyitem.alias
                    }
                }
                // A null alias means no key matched, so the stored id is shown instead of a name.
                if(alias!=null) {
                    views.setTextViewText(R.id.txt_lockname1,alias)
                }
                else {
                    views.setTextViewText(R.id.txt_lockname1,widgetlock1)
                }

                // All six PendingIntents use request code 0. They stay separate because their
                // actions differ, and the action takes part in intent matching; reusing an action
                // string would make two buttons share one PendingIntent.
                val intent = Intent(context, PelratroAppWidget::class.java)
                intent.setAction(CLICK_ACTION_UNLOCK1)


                // From Android 12 (S), a PendingIntent must declare its mutability, so
                // FLAG_MUTABLE is passed there; older versions take 0.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    views.setOnClickPendingIntent(R.id.btn_widget_unlock1, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
                } else {
                    views.setOnClickPendingIntent(R.id.btn_widget_unlock1, PendingIntent.getBroadcast(context, 0, intent, 0))
                }

                // Built the same way as the unlock intent, only with the lock action, so the two
                // buttons reach different branches of onReceive.
                val intentLock = Intent(context, PelratroAppWidget::class.java)
                intentLock.setAction(CLICK_ACTION_LOCK1)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setOnClickPendingIntent(R.id.btn_widget_lock1, PendingIntent.getBroadcast(context, 0, intentLock, PendingIntent.FLAG_MUTABLE))
                } else {
                    views.setOnClickPendingIntent(R.id.btn_widget_lock1, PendingIntent.getBroadcast(context, 0, intentLock, 0))
                }


            }
            else {
                // Slot one has no visibility toggle, so its buttons stay on screen; with no
                // assigned id, they are never given click handlers here.
                views.setTextViewText(R.id.txt_lockname1,"no lock")
            }



            // Slots two and three repeat slot one's steps. When a slot is unassigned, its row and
            // label are hidden entirely instead of being relabelled.
            var widgetlock2 = prefs.getString("com.gallanor.danalockde.appwidgetlock2","") ?: ""
            if(widgetlock2.length>0) {
                // VISIBLE is set explicitly because a slot may have been GONE in the widget before
                // the lock was assigned.
                views.setViewVisibility(R.id.ll_widget_lock2,View.VISIBLE)
                views.setViewVisibility(R.id.txt_lockname2,View.VISIBLE)

                var listofKeys = ArrayList<DLKey>()
                var jsoncryptedkeys = prefs.getString("com.gallanor.danalockde.userkeys","") ?: ""
                if(jsoncryptedkeys.length>0) {
                    var dana_blue = context.resources.getString(R.string.dana_blue)
                    var primaryKeyTemp = dana_blue.reversed().toString().removeRange(0, 5).toString()
                    var finalPrimaryKey = "LnzPr" +
                        primaryKeyTemp.removeRange(5, primaryKeyTemp.length).reversed().toString() +
                        primaryKeyTemp.removeRange(0, 5)
                    var keys = AesCbcWithIntegrity.keys(finalPrimaryKey)
                    var byteswithiv = AesCbcWithIntegrity.CipherTextIvMac(jsoncryptedkeys)
                    var jsonallkeys = AesCbcWithIntegrity.decryptString(byteswithiv, keys)

                    var keysListv2 = ArrayList<DLKey>()
                    try {
                        keysListv2.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(jsonallkeys).getJSONArray("PLCIRS")))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    try {
                        keysListv2.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(jsonallkeys).getJSONArray("keys")))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    //here we have combined keysListv2 from the json

                    for (key in keysListv2) {
                        if (key.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                            listofKeys.add(key)
                        }
                    }

                    //now we have filled the listofKeys
                }

                // Same last-match, case-insensitive lookup as slot one, against a list decrypted
                // again for this slot.
                var alias: String? = null
                for(keyitem in listofKeys) {
                    if(widgetlock2.toUpperCase()==keyitem.deviceId.toUpperCase()) {
                        //correct lock here
                        alias = keyitem.alias
                    }
                }
                if(alias!=null) {
                    views.setTextViewText(R.id.txt_lockname2,alias)
                }
                else {
                    views.setTextViewText(R.id.txt_lockname2,widgetlock2)
                }

                val intent = Intent(context, PelratroAppWidget::class.java)
                intent.setAction(CLICK_ACTION_UNLOCK2)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setOnClickPendingIntent(R.id.btn_widget_unlock2, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
                } else {
                    views.setOnClickPendingIntent(R.id.btn_widget_unlock2, PendingIntent.getBroadcast(context, 0, intent, 0))
                }

                val intentLock = Intent(context, PelratroAppWidget::class.java)
                intentLock.setAction(CLICK_ACTION_LOCK2)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setOnClickPendingIntent(R.id.btn_widget_lock2, PendingIntent.getBroadcast(context, 0, intentLock, PendingIntent.FLAG_MUTABLE))
                } else {
                    views.setOnClickPendingIntent(R.id.btn_widget_lock2, PendingIntent.getBroadcast(context, 0, intentLock, 0))
                }


                // Pushes the views as built so far, before slot three is configured. The push
                // after slot three sends the complete state for the same id.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
            else {
                // GONE, rather than INVISIBLE, lets the layout drop the empty slot's space.
                views.setViewVisibility(R.id.ll_widget_lock2,View.GONE)
                views.setViewVisibility(R.id.txt_lockname2,View.GONE)

                //hide second lock

            }


            // Slot three follows the same steps as slot two: decrypt, filter, find the alias, wire
            // both buttons, or hide the slot when unassigned.
            var widgetlock3 = prefs.getString("com.gallanor.danalockde.appwidgetlock3","") ?: ""
            if(widgetlock3.length>0) {
                views.setViewVisibility(R.id.ll_widget_lock3,View.VISIBLE)
                views.setViewVisibility(R.id.txt_lockname3,View.VISIBLE)

                var listofKeys = ArrayList<DLKey>()
                var jsoncryptedkeys = prefs.getString("com.gallanor.danalockde.userkeys","") ?: ""
                if(jsoncryptedkeys.length>0) {
                    var dana_blue = context.resources.getString(R.string.dana_blue)
                    var primaryKeyTemp = dana_blue.reversed().toString().removeRange(0, 5).toString()
                    var finalPrimaryKey = "LnzPr" +
                        primaryKeyTemp.removeRange(5, primaryKeyTemp.length).reversed().toString() +
                        primaryKeyTemp.removeRange(0, 5)
                    var keys = AesCbcWithIntegrity.keys(finalPrimaryKey)
                    var byteswithiv = AesCbcWithIntegrity.CipherTextIvMac(jsoncryptedkeys)
                    var jsonallkeys = AesCbcWithIntegrity.decryptString(byteswithiv, keys)

                    var keysListv2 = ArrayList<DLKey>()
                    try {
                        keysListv2.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(jsonallkeys).getJSONArray("PLCIRS")))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    try {
                        keysListv2.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(jsonallkeys).getJSONArray("keys")))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    //here we have combined keysListv2 from the json

                    for (key in keysListv2) {
                        if (key.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                            listofKeys.add(key)
                        }
                    }

                    //now we have filled the listofKeys
                }

                var alias: String? = null
                for(keyitem in listofKeys) {
                    if(widgetlock3.toUpperCase()==keyitem.deviceId.toUpperCase()) {
                        //correct lock here
                        alias = keyitem.alias
                    }
                }
                if(alias!=null) {
                    views.setTextViewText(R.id.txt_lockname3,alias)
                }
                else {
                    views.setTextViewText(R.id.txt_lockname3,widgetlock3)
                }

                val intent = Intent(context, PelratroAppWidget::class.java)
                intent.setAction(CLICK_ACTION_UNLOCK3)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    views.setOnClickPendingIntent(R.id.btn_widget_unlock3, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
                } else {
                    views.setOnClickPendingIntent(R.id.btn_widget_unlock3, PendingIntent.getBroadcast(context, 0, intent, 0))
                }

                val intentLock = Intent(context, PelratroAppWidget::class.java)
                intentLock.setAction(CLICK_ACTION_LOCK3)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setOnClickPendingIntent(R.id.btn_widget_lock3, PendingIntent.getBroadcast(context, 0, intentLock, PendingIntent.FLAG_MUTABLE))
                } else {
                    views.setOnClickPendingIntent(R.id.btn_widget_lock3, PendingIntent.getBroadcast(context, 0, intentLock, 0))
                }


            }
            else {
                // Hides both the button row and the label of slot three when no id is stored for
                // it.
                views.setViewVisibility(R.id.ll_widget_lock3,View.GONE)
                views.setViewVisibility(R.id.txt_lockname3,View.GONE)
                //hide third lock

            }

            // Sends the finished views, with all three slots configured, for this widget id.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Reports whether a service of the given class appears among the running services, by
     * comparing fully qualified class names.
     */
    fun isMyServiceRunning(serviceClass: Class<*>,context:Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every entry the system is willing to return, so no match is
        // cut off by the limit.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Each branch re-reads the slot's lock id from preferences at tap time instead of trusting
     * anything in the intent. A slot cleared after the widget was drawn therefore sends no
     * command.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class dispatches the standard widget broadcasts, such as updates, to onUpdate
        // and the other callbacks, so this call must stay first.
        super.onReceive(context, intent)

        // There are three separate if chains, one per slot plus the done message. Since an intent
        // has one action, at most one branch runs.
        if (intent?.action == CLICK_ACTION_UNLOCK1) {
            var prefs = context!!.getSharedPreferences("myprefs", 0)
            var widgetLock1 = prefs.getString("com.gallanor.danalockde.appwidgetlock1","") ?: ""
            if(widgetLock1.length>0) {


                    var serviceIntent = Intent(context, WidgetService::class.java)
                    // The extras "lock" and "command" are what the service receives; the lock id
                    // is upper-cased and the command is either "UNLOCK" or "LOCK".
                    serviceIntent.putExtra("lock", widgetLock1.toUpperCase())
                    serviceIntent.putExtra("command", "UNLOCK")
                    // start your service here
                    if (Build.VERSION.SDK_INT < 26) {
                        context.startService(serviceIntent)
                    } else {
                        context.startForegroundService(serviceIntent)
                    }



                // A new partial view carrying only the status text and its visibility; other views
                // keep their current state.
                var views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading,context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                var appWidgetManager = AppWidgetManager.getInstance(context)
                // partiallyUpdateAppWidget merges these changes into every instance of this
                // provider, not just the tapped one, and leaves labels and click handlers in
                // place.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        else if (intent?.action == CLICK_ACTION_LOCK1) {
            // Same flow as the unlock branch, with "LOCK" as the command.
            var prefs = context!!.getSharedPreferences("myprefs", 0)
            var widgetLock1 = prefs.getString("com.gallanor.danalockde.appwidgetlock1","") ?: ""
            if(widgetLock1.length>0) {


                var serviceIntent = Intent(context, WidgetService::class.java)
                serviceIntent.putExtra("lock", widgetLock1.toUpperCase())
                serviceIntent.putExtra("command", "LOCK")
                // start your service here
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(serviceIntent)
                } else {
                    context.startForegroundService(serviceIntent)
                }

                var views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading,context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                var appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }

        // Slot two's handlers differ from slot one's only in the preference key they read.
        if (intent?.action == CLICK_ACTION_UNLOCK2) {
            var prefs = context!!.getSharedPreferences("myprefs", 0)
            var widgetLock2 = prefs.getString("com.gallanor.danalockde.appwidgetlock2","") ?: ""
            if(widgetLock2.length>0) {


                var serviceIntent = Intent(context, WidgetService::class.java)
                serviceIntent.putExtra("lock", widgetLock2.toUpperCase())
                serviceIntent.putExtra("command", "UNLOCK")
                // start your service here
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(serviceIntent)
                } else {
                    context.startForegroundService(serviceIntent)
                }


                var views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading,context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                var appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        else if (intent?.action == CLICK_ACTION_LOCK2) {
            var prefs = context!!.getSharedPreferences("myprefs", 0)
            var widgetLock2 = prefs.getString("com.gallanor.danalockde.appwidgetlock2","") ?: ""
            if(widgetLock2.length>0) {

                var serviceIntent = Intent(context, WidgetService::class.java)
                serviceIntent.putExtra("lock", widgetLock2.toUpperCase())
                serviceIntent.putExtra("command", "LOCK")
                // start your service here
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(serviceIntent)
                } else {
                    context.startForegroundService(serviceIntent)
                }

                var views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading,context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                var appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        // Slot three's handlers; this chain also carries the "WIDGET_DONE" branch, which is
        // reached for that action because it can match none of the earlier conditions.
        if (intent?.action == CLICK_ACTION_UNLOCK3) {
            var prefs = context!!.getSharedPreferences("myprefs", 0)
            var widgetLock3 = prefs.getString("com.gallanor.danalockde.appwidgetlock3","") ?: ""
            if(widgetLock3.length>0) {



                var serviceIntent = Intent(context, WidgetService::class.java)
                serviceIntent.putExtra("lock", widgetLock3.toUpperCase())
                serviceIntent.putExtra("command", "UNLOCK")
                // start your service here
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(serviceIntent)
                } else {
                    context.startForegroundService(serviceIntent)
                }


                var views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading,context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                var appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        else if (intent?.action == CLICK_ACTION_LOCK3) {
            var prefs = context!!.getSharedPreferences("myprefs", 0)
            var widgetLock3 = prefs.getString("com.gallanor.danalockde.appwidgetlock3","") ?: ""
            if(widgetLock3.length>0) {

                var serviceIntent = Intent(context, WidgetService::class.java)
                serviceIntent.putExtra("lock", widgetLock3.toUpperCase())
                serviceIntent.putExtra("command", "LOCK")
                // start your service here
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(serviceIntent)
                } else {
                    context.startForegroundService(serviceIntent)
                }

                var views = RemoteViews(context.packageName, R.layout.pelratro_app_widget)
                views.setTextViewText(R.id.widget_loading,context.getString(R.string.widgetconnecting))
                views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
                var appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(ComponentName(context, PelratroAppWidget::class.java)), views)
            }
        }
        else if (intent?.action == "WIDGET_DONE") {
            // A missing "msg" extra gives null, which clears the status text; its visibility is
            // left as it was, normally visible after a command.
            var msg = intent?.getStringExtra("msg")

            // The same views object is reused in the delayed block, so the later update resends
            // the message along with the INVISIBLE state.
            var views = RemoteViews(context?.packageName, R.layout.pelratro_app_widget)
            views.setTextViewText(R.id.widget_loading,msg)
            // Targets every instance of this provider, matching the instances that received the
            // connecting status.
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(context?.let { ComponentName(it, PelratroAppWidget::class.java) }), views)

            // hide the status text again after five seconds
            Handler().postDelayed({
                // Runs on the looper of the thread that created the Handler, the receiver's
                // thread, after the delay.
                views.setViewVisibility(R.id.widget_loading, View.INVISIBLE)
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(context?.let { ComponentName(it, PelratroAppWidget::class.java) }), views)
                                  }, 5000)

        }
    }

    /**
     * Nothing runs when the first instance is added or the last one removed; all drawing happens
     * in onUpdate.
     */
    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
