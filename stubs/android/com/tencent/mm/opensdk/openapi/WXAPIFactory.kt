// Stand-in for WeChat's OpenSDK (billing), not rebuilt here. No WeChat app runs: sendReq answers a
// payment at once the way WeChat does, by starting the app's wxapi.WXPayEntryActivity with the
// answer, and that answer is unpaid (ERR_USER_CANCEL) unless a test sets standInPayErrCode.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

interface IWXAPIEventHandler {
    fun onReq(req: BaseReq)
    fun onResp(resp: BaseResp)
}

interface IWXAPI {
    fun registerApp(appId: String): Boolean
    fun sendReq(req: BaseReq): Boolean
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}

object WXAPIFactory {
    /**
     * What the stand-in answers to a payment; only a test sets it.
     */
    var standInPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL

    private const val TYPE = "_wxapi_command_type"
    private const val ERR_CODE = "_wxapi_baseresp_errcode"
    private const val EXT_DATA = "_wxapi_payresp_extdata"

    fun createWXAPI(context: Context, appId: String): IWXAPI = object : IWXAPI {
        override fun registerApp(appId: String) = true

        override fun sendReq(req: BaseReq): Boolean {
            if (req !is PayReq) return false
            context.startActivity(
                Intent().setClassName(context, context.packageName + ".wxapi.WXPayEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(TYPE, req.type).putExtra(ERR_CODE, standInPayErrCode).putExtra(EXT_DATA, req.extData)
            )
            return true
        }

        override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
            if (!intent.hasExtra(TYPE)) return false
            handler.onResp(PayResp().apply {
                errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL)
                extData = intent.getStringExtra(EXT_DATA) ?: ""
            })
            return true
        }
    }
}
