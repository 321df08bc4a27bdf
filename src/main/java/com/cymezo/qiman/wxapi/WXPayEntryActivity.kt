/*
 * Receives WeChat payment results and reports successful payments to the backend before returning
 * to MainActivity. onCreate and onNewIntent pass the launching intent to the WeChat API, which
 * calls back into onResp. A successful pay response sends its extData as order_id in a JSON body
 * through HttpFactory.weChatNotice, and the subscription is kept in a CompositeDisposable. Each
 * branch for a pay response ends in reBack, which opens MainActivity with a success flag and
 * finishes this activity.
 */
package com.cymezo.qiman.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.google.gson.Gson
import com.cymezo.qiman.Constants
import com.cymezo.qiman.MainActivity
import com.cymezo.qiman.http.HttpFactory
import com.cymezo.qiman.http.ToastUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.rxjava3.disposables.CompositeDisposable

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replaces the stored intent so getIntent reflects the newest WeChat callback, then hands
        // it to the API.
        setIntent(intent)
        api.handleIntent(intent, this)
    }


    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode)
        Log.d(TAG, "onPayFinish, errCode = " + resp.errStr)
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Zero is the success code, and any non-zero errCode goes to the failure branch.
            if (resp.errCode == 0) {
                // 告诉后台
                ToastUtils.showLong("支付成功，正在验证订单...")
                // The cast holds because the type check above limits this branch to pay responses.
                val extData: String = (resp as PayResp).extData
                Log.d(TAG, "onPayFinish, errCode = $extData")

                val params = HashMap<String, String>()
                params["order_id"] = resp.extData;

                val json = Gson().toJson(params)
                val body: RequestBody = json.toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())
                mCompositeDisposable.add(HttpFactory.weChatNotice(body, {
                    // Only a response code of 200 confirms the order. Other codes and request
                    // errors both report failure.
                    if (it.code == 200){
                        reBack(true)
                    }else{
                        reBack(false)
                        ToastUtils.showShort("订单验证失败！")
                    }
                }, {
                    ToastUtils.showShort("订单验证失败！")
                    reBack(false)
                }, {
                }))
            } else {
                ToastUtils.showShort("支付失败")
                reBack(false)
            }
        }
    }

    private fun reBack(success: Boolean) {
        // The success flag is sent under MainActivity.PAY_STATUS, so the main screen gets the
        // verification result.
        startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.PAY_STATUS, success))
        this@WXPayEntryActivity.finish()
    }

    companion object {
        private const val TAG = "MicroMsg.SDKSample.WXPayEntryActivity"
    }
}
