// Stand-in for the maker's vendor-key configuration: no vendor key is configured here.
package com.fenrorex.universal.utils

import android.content.Context

class VendorKey(val key: String?)

class KeyConfig(val translate: VendorKey?)

object ConfigUtils {

    /** The app's key configuration for a vendor id; none is configured here, so null. */
    fun getKey(context: Context, id: Int): KeyConfig? = null
}
