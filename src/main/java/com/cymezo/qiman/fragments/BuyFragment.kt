/*
 * Runs a purchase screen for a chosen figure image and background: it previews both with Glide,
 * shows the price from the shared model and offers payment choices in a dialog. Payment goes
 * through parentActivity.createOrder with the pId taken from priceResult. The UPayInterface
 * registered when the dialog opens is called back with the result; on success it starts an image
 * merge and moves to the saved screen. Back press either opens a share dialog or leaves. The
 * fields bg, hm and pId are filled by initViews and the price observer, so those must run before
 * the dialogs or downloadImage read them.
 */
package com.cymezo.qiman.fragments

import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentBuyBinding
import com.cymezo.qiman.http.SPUtils
import com.cymezo.qiman.http.ToastUtils
import com.cymezo.qiman.imp.UPayInterface
import com.cymezo.qiman.imp.UShareInterface
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.convertSize
import com.umeng.socialize.bean.SHARE_MEDIA
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class BuyFragment : BaseFragment<FragmentBuyBinding>(R.layout.fragment_buy) {

    /**
     * Inflated once on first access and then reused, overriding the binding of BaseFragment.
     */
    private val bindingDelegate by lazy { FragmentBuyBinding.inflate(layoutInflater) }
    override val binding
        get() = bindingDelegate

    /**
     * Runs after layout so height is known, then scales by 250dp divided by the measured height.
     * If dp2Px(250) is 750 and height is 1500, the factor is 0.5, so the scale is 1 + 0.15 = 1.15.
     * A factor of 0.95 gives 0.8. A factor between 0.6 and 0.9 leaves the scale untouched. A zero
     * height gives Infinity, which takes the 0.8 branch.
     */
    private fun adjustInsets() {
        binding.topConst.apply {
            // 使用 post 方法确保在 View 测量之后执行

            post {
                val targetHeight = Utils.dp2Px(250)
                val scaleFactor = targetHeight / height.toFloat()

                // 确保缩放因子只在合适范围内应用，防止过度缩放
                if (scaleFactor < 0.6f) {
                    this.scaleX = 1 + (scaleFactor * 0.3f)
                    this.scaleY = 1 + (scaleFactor * 0.3f)
                } else if(scaleFactor > 0.9f)  {

                    this.scaleX = 0.8f
                    this.scaleY = 0.8f

                }
            }
        }

    }

    override fun initViews() {
        adjustInsets()
        val mBitmap = BitmapFactory.decodeResource(
            resources,
            R.mipmap.bg_yellow_2
        )

        // The decoded background is resized to the screen dimensions before it is shown, so it
        // fills the whole screen.
        convertBmp = mBitmap.convertSize(Utils.screenWidth, Utils.screenHeight, true)

        binding.background.setImageBitmap(convertBmp)


        loadData()


        // Both arguments are required. A missing bundle or key makes the non-null String cast
        // throw.
        hm = arguments?.get("human") as String

        bg = arguments?.get("background") as String

        val hashMap = HashMap<String, String>()
        hashMap["bg"] = bg
        hashMap["url"] = hm

        // Uses the same bg and url keys as the merge request built in downloadImage.
        model.shareData = hashMap

        with(Glide.with(this)) {
            load(hm)
                .into(binding.roundedHuman)
        }

        with(Glide.with(this)) {
            load(bg)
                .into(binding.roundedBackground)
        }

        // throttleFirst keeps only the first click in each Constants.THROTTLEFIRST millisecond
        // window, so a double tap opens one dialog.
        binding.btnPay.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
            .subscribe {
                model.buriedPointAsync("Payment", "Click_pay", "")
                showPayDialog()
            }

        binding.banner.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
            .subscribe {
                model.buriedPointAsync("Payment", "Click_banner", "")
                binding.view?.let {
                    Navigation.findNavController(it).navigate(R.id.action_buyFragment_to_chooseFragment)
                }

            }

        // Expects a map whose "single" entry is itself a map. A missing price or id shows as the
        // text "null". Until this fires, pId stays empty and a payment would send "".
        model.priceResult.observe(this) {
            val data = it["single"]
            if (data is Map<*, *>) {
                binding.tvPrice.text = data["price"].toString()
                pId = data["id"].toString()
            }

        }

        model.buriedPointAsync("Payment", "Enter", "")
    }

    /**
     * Builds a one-item list with the bg and url pair and asks the model to merge it for the
     * current parentActivity.orderId. It runs in lifecycleScope, so it is cancelled with the
     * fragment's lifecycle. The caller in payResult does not await the returned Deferred.
     */
    fun downloadImage(): Deferred<Unit> {

        return lifecycleScope.async {
            Log.e("lifecycleScope", "1")
            val list = arrayListOf<HashMap<String, String>>()
            val bg = HashMap<String, String>()
            bg["bg"] = this@BuyFragment.bg
            bg["url"] = hm
            list.add(bg)
            model.imageMerge(parentActivity.orderId, list)


        }

    }



    private fun showPayDialog() {
        Utils.showD(requireActivity(), R.layout.dialog_pay, object : Utils.Iview2 {
            override fun setView(v2: View?, dialog: Dialog?) {
                dialog?.apply {
                    setCanceledOnTouchOutside(true)
                    // Each opening of the dialog replaces any earlier callback. The loading dialog
                    // is closed whether payment succeeds or not. On success, navigation happens
                    // right after the merge starts, without waiting for it to finish.
                    parentActivity.setPayInterface(object : UPayInterface {
                        override fun payResult(success: Boolean) {
                            if (success) {
                                downloadImage()
                                view?.let {
                                    Navigation.findNavController(it).navigate(R.id.action_buyFragment_to_savedFragment)
                                }

                            }
                            parentActivity.dismissLoadingDialog()

                        }
                    })
                }

                v2?.apply {

                    val wxpay =  findViewById<View>(R.id.imageView6)
                    wxpay.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                        .subscribe {
                            // imageView6 starts a WeChat order and imageView7 an Alipay order,
                            // both using the current pId. Each then closes the dialog.
                            parentActivity.createOrder(
                                ORDER_TYPE_WECHAT,
                                pId
                            )
                            dialog?.dismiss()
                        }

                    val alPay = findViewById<View>(R.id.imageView7)
                    alPay.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                        .subscribe {
                            parentActivity.createOrder(ORDER_TYPE_ALIPAY, pId)
                            dialog?.dismiss()

                        }

                    val close =  findViewById<View>(R.id.close)
                    close.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                        .subscribe {
                            dialog?.dismiss()
                        }


                }

            }
        })

    }


    /**
     * Holds the share dialog only, so shareSuccess can close it. The pay dialog is not stored
     * here.
     */
    private var dialog: Dialog? = null


    /**
     * On success, the dialog and loading indicator close at once. Navigation to the saved screen
     * waits 1200 ms on the main looper and is skipped if the view is gone by then.
     */
    private var shareListener = object : UShareInterface{
        override fun shareSuccess(url: String) {

            Handler(Looper.getMainLooper()).postDelayed({
                // The saved screen receives the shared url as a single-item list under "path".
                val bundle = bundleOf("path" to arrayListOf(url))
                view?.let {
                    Navigation.findNavController(it).navigate(R.id.action_buyFragment_to_savedFragment,bundle)
                }
            },1200)

            dialog?.dismiss()
            parentActivity.dismissLoadingDialog()
        }

        override fun shareError() {
            parentActivity.dismissLoadingDialog()
            ToastUtils.showShort("分享失败！")
        }
    }

    private fun showShareDialog() {
        // Stores whatever Utils.showD returns so the share listener can dismiss it later.
        dialog = Utils.showD(requireActivity(), R.layout.share_dialog, object : Utils.Iview2 {
            override fun setView(v2: View?, dialog0: Dialog?) {

                v2?.apply {


                    val btnCancel = findViewById<AppCompatButton>(R.id.btnCancel)
                    // Cancelling leaves the buy screen entirely, so the back press that opened
                    // this dialog still ends in a pop.
                    btnCancel.setOnClickListener {
                        dialog0?.dismiss()
                        model.buriedPointAsync("Payment", "Close_share", "")
                            view?.let {
                                Navigation.findNavController(it).popBackStack()

                            }


                    }

                    // Each share target logs its own label and hands the same shareListener to
                    // parentActivity.share.
                    val shareQQ = findViewById<View>(R.id.shareQQ)
                    shareQQ.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                        .subscribe {
                            model.buriedPointAsync("Payment", "Click_share","QQ")
                            parentActivity.share(SHARE_MEDIA.QQ, shareListener)
                        }


                    val shareWx = findViewById<View>(R.id.shareWX)
                    shareWx.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                        .subscribe {
                            model.buriedPointAsync("Payment", "Click_share","微信")
                            parentActivity.share(SHARE_MEDIA.WEIXIN, shareListener)
                        }


                    val sharePyq = findViewById<View>(R.id.sharePYQ)
                    sharePyq.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                        .subscribe {
                            model.buriedPointAsync("Payment", "Click_share","朋友圈")
                            parentActivity.share(SHARE_MEDIA.WEIXIN_CIRCLE, shareListener)
                        }


                    val shareQQZone = findViewById<View>(R.id.shareQQZONE)
                    shareQQZone.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                        .subscribe {
                            model.buriedPointAsync("Payment", "Click_share","QQ空间")
                            parentActivity.share(SHARE_MEDIA.QZONE, shareListener)

                        }
                }
            }

        }
        )

    }

    /**
     * While SPUtils has no "isFirstUse" key, back opens the share dialog instead of leaving.
     * Nothing in this screen writes that key, so the dialog shows on every back press until the
     * key is set.
     */
    override fun onBackPressed() {
        if(!SPUtils.getInstance().contains("isFirstUse")) {
            showShareDialog()
        }else {
            model.buriedPointAsync("Payment", "Click_return", "")

            view?.let {
                Navigation.findNavController(it).popBackStack()
            }
        }


    }


    private var pId =""

    private var bg = ""
    private var hm = ""


    /**
     * Removes the payment callback set in showPayDialog once the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        parentActivity.setPayInterface(null)
    }

    private fun loadData() {

    }

    /**
     * ORDER_TYPE_WECHAT (1) and ORDER_TYPE_ALIPAY (0) are the order types passed to createOrder by
     * the pay dialog's two buttons.
     */
    companion object {
        val SDK_PAY_FLAG = 101
        val ORDER_TYPE_WECHAT = 1
        val ORDER_TYPE_ALIPAY = 0
    }


}
