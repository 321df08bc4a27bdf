// Stand-in for WeChat's OpenSDK (billing), not rebuilt here: a payment request and its answer.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class PayReq : BaseReq() {
    var appId = ""
    var partnerId = ""
    var prepayId = ""
    var packageValue = ""
    var nonceStr = ""
    var timeStamp = ""
    var sign = ""
    var extData = ""
    override val type = ConstantsAPI.COMMAND_PAY_BY_WX
}

class PayResp : BaseResp() {
    var extData = ""
    override val type = ConstantsAPI.COMMAND_PAY_BY_WX
}
