/*
 * Builds a map of optional parameters from values kept in private shared preferences: the stored
 * push token, the device locale and a random per-install GUID that getPhoneGUID creates on first
 * use.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

class ServerUtils {

  static HashMap<String, String> getGlobalOptionalParameters(Context context) {
    HashMap<String, String> globalParams = new HashMap<>();
    // The push id is added only when one is stored.
    String gcmId = getGCMToken(context);

    if (gcmId != null)
      globalParams.put("and_pn_reg", gcmId);

    // language parameter
    String androidLanguageSetting = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
    // For example "en-US"; an empty country gives "en-".
    globalParams.put("language", androidLanguageSetting);

    globalParams.put("idi", getPhoneGUID(context));

    return globalParams;
  }

  static String getPhoneGUID(Context c) {
    SharedPreferences settings = c.getSharedPreferences("guid_pref", 0);
    String user = settings.getString("phone_guid", null);

    // create a new guid if there isn't any
    if (user == null)
    {
      // Created once and persisted, so later calls return the same id.
      user = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("phone_guid", user);
      editor.apply();
    }
    return user;
  }

  static String getGCMToken(Context context) {
    SharedPreferences settings;
    settings = context.getSharedPreferences("gcm_pref", 0);
    // Null when no token has been stored.
    return settings.getString("gcm_id", null);
  }
}
