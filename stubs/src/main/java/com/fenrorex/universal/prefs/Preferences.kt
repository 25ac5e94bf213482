// Stand-in for the maker's preferences helper, over the app's SharedPreferences.
package com.fenrorex.universal.prefs

import android.content.Context

object Preferences {

    private fun prefs(context: Context) = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun getValue(context: Context, key: String, default: String): String =
        prefs(context).getString(key, default) ?: default

    fun setValue(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }
}
