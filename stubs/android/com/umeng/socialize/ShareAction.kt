// Stand-in for Umeng's share SDK (ShareAction, UMShareListener), an outside service not rebuilt
// here: no sharing app can be reached, so share() only logs what would go to which platform
// (tag "ShareAction") and reports it shared to the callback.
package com.umeng.socialize

import android.app.Activity
import android.util.Log
import com.umeng.socialize.bean.SHARE_MEDIA

interface UMShareListener {
    fun onStart(platform: SHARE_MEDIA)
    fun onResult(platform: SHARE_MEDIA)
    fun onError(platform: SHARE_MEDIA, t: Throwable)
    fun onCancel(platform: SHARE_MEDIA)
}

class ShareAction(private val activity: Activity) {
    private var platform = SHARE_MEDIA.WEIXIN
    private var media: Any? = null
    private var callback: UMShareListener? = null

    fun setPlatform(platform: SHARE_MEDIA) = apply { this.platform = platform }

    fun withMedia(media: Any) = apply { this.media = media }

    fun setCallback(callback: UMShareListener?) = apply { this.callback = callback }

    fun share() {
        callback?.onStart(platform)
        Log.i("ShareAction", "${activity.packageName} shares $media to $platform")
        callback?.onResult(platform)
    }
}
