/*
 * Entry activity for WeChat callbacks, with all handling inherited from WXCallbackActivity.
 */
package com.cymezo.qiman.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity()
