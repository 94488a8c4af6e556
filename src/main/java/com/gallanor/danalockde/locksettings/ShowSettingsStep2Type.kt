package com.gallanor.danalockde.locksettings

import com.google.gson.reflect.TypeToken

// Gson type token for a HashMap<String, String>
class ShowSettingsStep2Type : TypeToken<HashMap<String, String>>() {}
