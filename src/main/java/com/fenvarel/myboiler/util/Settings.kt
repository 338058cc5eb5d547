/*
 * Persists app state in the private boiler_prefs SharedPreferences, which are fetched from the
 * application instance on every access. Each value has its own key, and the boiler object is
 * stored as a Gson JSON string that is parsed back on read. Writes use apply, so they reach disk
 * asynchronously but are visible to later reads in the same process.
 */
package com.fenvarel.myboiler.util

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.fenvarel.myboiler.MyApplication
import com.fenvarel.myboiler.model.Boiler

object Settings {
    private const val KEY_SELECTED_SIM = "selected_sim"
    private const val KEY_PHONE = "phone"
    private const val KEY_BOILER = "boiler"
    private const val KEY_FIRST_NO_G = "isFirstNoGSms"
    private const val KEY_G_SMS_NEEDED = "isNeedGSms"

    private val prefs: SharedPreferences
        get() = MyApplication.getInstance().getSharedPreferences("boiler_prefs", Context.MODE_PRIVATE)

    /**
     * Defaults to -1 when nothing has been stored, and showChooseSim then preselects no radio.
     */
    var selectedSubscriptionId: Int
        get() = prefs.getInt(KEY_SELECTED_SIM, -1)
        set(value) {
            prefs.edit().putInt(KEY_SELECTED_SIM, value).apply()
        }

    fun setPhone(context: Context, phone: String?) {
        prefs.edit().putString(KEY_PHONE, phone).apply()
    }

    @JvmStatic
    fun getPhone(context: Context): String? {
        // Returns an empty string rather than null when no phone has been saved.
        return prefs.getString(KEY_PHONE, "")
    }

    @JvmStatic
    fun setBoiler(context: Context, boiler: Boiler?) {
        val gson = Gson()
        val json = gson.toJson(boiler)
        prefs.edit().putString(KEY_BOILER, json).apply()
    }

    @JvmStatic
    fun getBoiler(context: Context): Boiler? {
        val gson = Gson()
        val json = prefs.getString(KEY_BOILER, "")
        // With no boiler saved, Gson parses the empty default string.
        return gson.fromJson(json, Boiler::class.java)
    }

    fun setNeedGSms(context: Context, isNeedGSms: Boolean) {
        prefs.edit().putBoolean(KEY_G_SMS_NEEDED, isNeedGSms).apply()
    }

    fun isNeedGSms(context: Context): Boolean {
        // Reads as false until setNeedGSms has stored a value.
        return prefs.getBoolean(KEY_G_SMS_NEEDED, false)
    }

    fun isFirstNoGSms(context: Context): Boolean {
        // Reads as false until setFirstNoGSms has stored a value.
        return prefs.getBoolean(KEY_FIRST_NO_G, false)
    }

    fun setFirstNoGSms(context: Context, isFirstNoGSms: Boolean) {
        prefs.edit().putBoolean(KEY_FIRST_NO_G, isFirstNoGSms).apply()
    }
}
