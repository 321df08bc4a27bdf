// Stand-in for WeChat's OpenSDK (billing), not rebuilt here: requests and answers.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
    abstract val type: Int
}

abstract class BaseResp {
    var errCode = ErrCode.ERR_OK
    var errStr: String? = null
    abstract val type: Int

    object ErrCode {
        const val ERR_OK = 0
        const val ERR_USER_CANCEL = -2
    }
}
