// Stand-in for Umeng's WeChat callback screen, an outside service not rebuilt here: no WeChat app
// calls back, so it only closes.
package com.umeng.socialize.weixin.view

import android.app.Activity
import android.os.Bundle

open class WXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
