// Stand-in for Alipay's SDK (billing), not rebuilt here. No Alipay app runs: payV2 answers unpaid
// (resultStatus "6001", cancelled) unless a test sets standInResultStatus ("9000" is paid).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /**
     * Blocks like the real call, so it must not run on the main thread.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to standInResultStatus, "result" to "", "memo" to orderInfo)

    companion object {
        /**
         * What the stand-in answers; only a test sets it.
         */
        @Volatile
        var standInResultStatus = "6001"
    }
}
