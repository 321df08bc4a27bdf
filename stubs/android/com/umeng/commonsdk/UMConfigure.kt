// Stand-in for Umeng's analytics SDK (UMConfigure), an outside service not rebuilt here: init only
// records that analytics started (isInit) and logs it; nothing is sent anywhere.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmField
    var isInit = false

    @JvmStatic
    fun init(context: Context, appkey: String, channel: String, deviceType: Int, pushSecret: String?) {
        isInit = true
        Log.i("UMConfigure", "analytics started for ${context.packageName}")
    }
}
