/*
 * Hosts the screens and their shared MainViewModel, whose price load starts in onCreate, and pays
 * and shares for them. A paying screen registers through setPayInterface; createOrder then orders
 * through HttpFactory, keeps orderId and hands the order to WeChat or Alipay. Alipay's outcome is
 * checked with the server here, WeChat's arrives later in onNewIntent, and each outcome reaches
 * the registered UPayInterface as payResult.
 */
package com.cymezo.qiman

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.cymezo.qiman.fragments.BaseFragment
import com.cymezo.qiman.fragments.BuyFragment
import com.cymezo.qiman.http.HttpFactory
import com.cymezo.qiman.http.ToastUtils
import com.cymezo.qiman.imp.UPayInterface
import com.cymezo.qiman.imp.UShareInterface
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Hosts the navigation graph and the screens' shared MainViewModel; pays, shares, and hands back
 * presses to the screen shown.
 */
class MainActivity : AppCompatActivity() {

    val model: MainViewModel by viewModels()

    /**
     * The order that the last createOrder made.
     */
    var orderId = ""

    /**
     * Receives every payment outcome; while it is null, outcomes are dropped by the safe calls.
     */
    private var payInterface: UPayInterface? = null
    private var loadingDialog: Dialog? = null
    /**
     * Collects request subscriptions so onDestroy can dispose them before their main-thread
     * callbacks reach a destroyed activity.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        model.loadPrice()
    }

    /**
     * WXPayEntryActivity comes back here with the WeChat payment's outcome in "payStatus".
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without the extra leave any pending payment untouched.
        if (intent.hasExtra(PAY_STATUS)) payInterface?.payResult(intent.getBooleanExtra(PAY_STATUS, false))
    }

    override fun onBackPressed() {
        val host = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        val shown = host?.childFragmentManager?.primaryNavigationFragment
        // A BaseFragment takes the press entirely and decides itself whether to go back or leave;
        // any other fragment gets the default behaviour.
        if (shown is BaseFragment<*>) shown.onBackPressed() else super.onBackPressed()
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        dismissLoadingDialog()
        super.onDestroy()
    }

    fun setPayInterface(payInterface: UPayInterface?) {
        this.payInterface = payInterface
    }

    fun showLoadingDialog() {
        if (loadingDialog?.isShowing == true) return
        loadingDialog = Dialog(this).apply {
            setContentView(ProgressBar(this@MainActivity))
            setCancelable(false)
            show()
        }
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        // Cleared so the next show builds a fresh dialog; calling this with none shown does
        // nothing.
        loadingDialog = null
    }

    /**
     * Gson turns the map into JSON, e.g. mapOf("id" to "3", "payment_type" to 1) becomes
     * {"id":"3","payment_type":1}, sent with Constants.JSONTYPE.
     */
    private fun json(map: Map<String, Any>) = Gson().toJson(map).toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())

    /**
     * Every failure in ordering, paying or verifying ends here: a toast, then payResult(false).
     */
    private fun payFailed(message: String) {
        ToastUtils.showShort(message)
        payInterface?.payResult(false)
    }

    /**
     * Orders the price priceId, pays it with WeChat (type BuyFragment.ORDER_TYPE_WECHAT) or Alipay,
     * and tells the registered UPayInterface whether it went through.
     */
    fun createOrder(type: Int, priceId: String) {
        showLoadingDialog()
        val body = json(mapOf("id" to priceId, "payment_type" to type))
        if (type == BuyFragment.ORDER_TYPE_WECHAT) {
            compositeDisposable.add(HttpFactory.createOrderWeChat(body, {
                // Code 200 means the order was made; otherwise the server's message, or a
                // fallback, is shown, and any request error shows the timeout text whatever its
                // cause.
                if (it.code == 200) {
                    // Stored before WeChat opens, so the later outcome and its verification refer
                    // to this order.
                    orderId = it.data.order_id
                    weChatPay(it.data.wechatpay_order_string.let { order ->
                        PayReq().apply {
                            appId = order.appId
                            partnerId = order.partnerid
                            prepayId = order.prepayid
                            packageValue = order.package_value
                            nonceStr = order.nonceStr
                            timeStamp = order.timeStamp
                            sign = order.sign
                            extData = orderId
                        }
                    })
                } else payFailed(it.message ?: "下单失败")
            }, { payFailed("连接超时！") }, {}))
        } else {
            compositeDisposable.add(HttpFactory.createOrder(body, {
                if (it.code == 200) {
                    // Data is a plain map here, so a missing key reads as the string "null".
                    orderId = it.data["order_id"].toString()
                    aliPay(it.data["alipay_order_string"].toString())
                } else payFailed(it.message ?: "下单失败")
            }, { payFailed("连接超时！") }, {}))
        }
    }

    /**
     * WeChat answers through WXPayEntryActivity, which sends the outcome back in "payStatus".
     */
    private fun weChatPay(req: PayReq) {
        val api = WXAPIFactory.createWXAPI(this, Constants.APP_ID)
        api.registerApp(Constants.APP_ID)
        // A request that can't be sent fails at once; a sent one answers later through
        // onNewIntent.
        if (!api.sendReq(req)) payFailed("支付失败")
    }

    private fun aliPay(orderString: String) = lifecycleScope.launch {
        // payV2 blocks until Alipay finishes, so it runs on the IO dispatcher; nothing after it
        // runs if the activity is destroyed first.
        val result = withContext(Dispatchers.IO) { PayTask(this@MainActivity).payV2(orderString, true) }
        // Any status but "9000", or none at all, counts as failure and the server is never asked.
        if (result["resultStatus"] != "9000") {
            payFailed("支付失败")
            return@launch
        }
        // A paid Alipay order is reported only after the server accepts the notice for orderId
        // with code 200.
        compositeDisposable.add(HttpFactory.alipayNotice(json(mapOf("order_id" to orderId)), {
            if (it.code == 200) payInterface?.payResult(true) else payFailed("订单验证失败！")
        }, { payFailed("订单验证失败！") }, {}))
    }

    /**
     * Shares the app's download page to media; once shared, the server is told (shareSuccess),
     * which answers the picture that the share earns.
     */
    fun share(media: SHARE_MEDIA, shareInterface: UShareInterface) {
        showLoadingDialog()
        val web = UMWeb(Constants.DOWNLOAD_PAGE).apply { setThumb(UMImage(this@MainActivity, Constants.photo_url)) }
        ShareAction(this).setPlatform(media).withMedia(web).setCallback(object : UMShareListener {
            override fun onStart(platform: SHARE_MEDIA) {}

            // Success goes to the model, which tells the server; error and cancel both end in
            // shareError.
            override fun onResult(platform: SHARE_MEDIA) = model.shareSuccess(shareInterface)

            override fun onError(platform: SHARE_MEDIA, t: Throwable) = shareInterface.shareError()

            override fun onCancel(platform: SHARE_MEDIA) = shareInterface.shareError()
        }).share()
    }

    fun shareImage(media: SHARE_MEDIA, file: File) {
        // No callback and no loading dialog, so this share's outcome is not reported.
        ShareAction(this).setPlatform(media).withMedia(UMImage(this, file)).share()
    }

    companion object {
        const val PAY_STATUS = "payStatus"
    }
}
