package com.gallanor.danalockde.locksettings

import com.google.gson.reflect.TypeToken

// Gson type token for a HashMap<String, String>
class TestRefreshType : TypeToken<HashMap<String, String>>() {}
