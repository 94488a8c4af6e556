/*
 * Top-level settings shared across the app: base addresses for redirect pages (each ends in "?" so
 * a query string can be appended), server roots, mail domain suffixes, manual links for each
 * variant, a client id and firmware version declared var so they can be replaced at run time, and
 * interval, distance and radius numbers for location tracking.
 */
package com.gallanor.danalockde

val appredirect: String = "http://www.lockmaker.example/app/appredirect.html?"
val appredirect_biffar: String = "http://www.lockmaker.example/partner-a/appredirect.html?"
val appredirect_schueco: String = "http://www.lockmaker.example/partner-c/appredirect.html?"
val appredirect_bks: String = "http://www.lockmaker.example/partner-b/appredirect.html?"
val appredirect_gerda: String = "http://partner-d.example/administrator/appredirect.html?"

val firebaseserver: String = "https://us-central1-pelratro-notifications.cloudfunctions.net/"
val danaserver: String = "https://api.pelratro.com"
val danaserversdk: String = "https://api.pelratro.com"
val emaildomain: String = "@lockmaker.example"
val emaildomain_gerda: String = "@partner-d.example"
val manuallink: String = "https://www.lockmaker.example/anleitungen.html"
val manuallink_biffar: String = "http://www.partner-a.example/downloads/Anleitung-App.pdf"
val manuallink_schueco: String = "https://lockmaker.example/partner-c/anleitungen.html"
val manuallink_gerda: String = "https://www.partner-d.example/wsparcie-techniczne/faq"
var myclientid: String = "YOUR_CLIENT_ID"
var latestV3FW: String = "0.8.2"

/**
 * Intervals are in milliseconds, 1000 * 60 * 3 = 180000 here and 120000 for the high variant; the
 * distances below and the default radius are in metres.
 */
val AC_OreoGeofenceService_INTERVAL = (1000 * 60 * 3).toLong() // 3 Minuten
val AC_OreoGeofenceService_INTERVAL_high = (1000 * 60 * 2).toLong() // 2 Minuten
val AC_OreoGeofenceService_DISTANCE = (350 * 1).toFloat() // 350 m
val AC_OreoGeofenceService_DISTANCE_high = (100 * 1).toFloat() // 100 m
val AC_GeofenceRadiusDefault: Float = 800f
