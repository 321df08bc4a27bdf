// Stand-in for WeChat's OpenSDK (billing), not rebuilt here.
package com.tencent.mm.opensdk.constants

object ConstantsAPI {
    const val COMMAND_PAY_BY_WX = 5
}
