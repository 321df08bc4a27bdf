/*
 * Home screen: draws a screen-sized background, places the start button relative to it, shows an
 * agreement checkbox with two clickable links, and routes to settings or the camera. The agreement
 * choice is stored in SPUtils under "isCheck". If it is already true at start, UMConfigure is
 * initialised after 4 s; otherwise initialisation happens the first time the row is toggled. The
 * start button only navigates when the box is checked, and both buttons ignore repeat taps through
 * throttleFirst. Pressing back twice within 2 s ends the process.
 */
package com.cymezo.qiman.fragments

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.Navigation
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentMainBinding
import com.cymezo.qiman.http.SPUtils
import com.cymezo.qiman.http.ToastUtils
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.convertSize
import com.cymezo.qiman.view.WebViewActivity
import com.umeng.commonsdk.UMConfigure
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class MainFragment : BaseFragment<FragmentMainBinding>(R.layout.fragment_main) {

    /**
     * Time of the last back press that showed the exit hint, and 0 before the first.
     */
    private var mPressedTime: Long = 0

    override val binding: FragmentMainBinding by lazy {
        FragmentMainBinding.inflate(layoutInflater)
    }


    //有判断是否可以点击
    override fun initViews() {
        val ischeck = SPUtils.getInstance().getBoolean("isCheck")
        binding.check.isChecked = ischeck

        if (ischeck) {
            Handler(Looper.getMainLooper()).postDelayed({
                UMConfigure.init(
                    requireActivity().applicationContext,
                    "YOUR_UMENG_APPKEY",
                    "", UMConfigure.DEVICE_TYPE_PHONE, null
                )
            }, 4000)
        }
        val homeBitmap = BitmapFactory.decodeResource(resources, R.mipmap.bg_home)
        convertBmp = homeBitmap!!.convertSize(Utils.screenWidth, Utils.screenHeight, true)


        // The menu, checkbox row and links are set up only when convertBmp is non-null, while the
        // start button handler below is always set up.
        convertBmp?.let { bitmap ->
            binding.background.setImageBitmap(bitmap)       //背景

            //start按钮
            binding.btnStart.let {
                when (it.layoutParams) {
                    is ConstraintLayout.LayoutParams -> {
                        val p = it.layoutParams as ConstraintLayout.LayoutParams
                        // The margin is about screenHeight − 0.72 × bitmap height − 67 pixels,
                        // never below 130. For example, a bitmap height of 2400 and a screenHeight
                        // of 2340 give 2400 − 1728 − 60 − 67 = 545. The margin changes only when
                        // the params are ConstraintLayout.LayoutParams.
                        p.bottomMargin = Math.max(
                            bitmap.height - (bitmap.height * 0.72).toInt() -
                                    (bitmap.height - Utils.screenHeight) - 67,
                            130
                        )
                    }
                }
            }

            // throttleFirst passes the first click and drops any others within
            // Constants.THROTTLEFIRST ms.
            binding.menuBtn.clicks()
                .throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    //菜单页
                    view?.let {
                        Navigation.findNavController(it)
                            .navigate(R.id.action_mainFragment_to_settingFragment)
                    }
                }

            binding.linCheck.setOnClickListener {
                // Clicking anywhere on the row flips the box and saves the new value.
                // Initialisation runs on the first toggle in either direction if it has not yet
                // run.
                binding.check.isChecked = !binding.check.isChecked
                SPUtils.getInstance().put("isCheck", binding.check.isChecked)
                if (!UMConfigure.isInit) {
                    UMConfigure.init(
                        requireActivity().applicationContext,
                        "YOUR_UMENG_APPKEY",
                        "", UMConfigure.DEVICE_TYPE_PHONE, null
                    )
                }
            }

            //隐私政策链接
            initText(binding.tvTip)


        }

        //start点击跳转
        binding.btnStart.clicks()
            .throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
            .subscribe {
                // When the box is unchecked, a toast is shown and the screen stays put.
                if (!binding.check.isChecked) {
                    ToastUtils.showShort("请先阅读并同意用户协议！")
                } else {

                    //跳转到相机
                    model.buriedPointAsync("Index", "Click_index", "")
                    view?.let { Navigation.findNavController(it).navigate(R.id.action_mainFragment_to_cameraFragment) }
                }
            }

        // Records the "Enter" event each time initViews runs.
        model.buriedPointAsync("Index", "Enter", "")
    }


    private fun initText(tv: TextView) {
        // The spans below depend on this exact string: 7..13 covers 《用户协议》 and 14..20 covers
        // 《隐私政策》 with end-exclusive indices, so any text change must update them.
        val text = "我已阅读并同意《用户协议》和《隐私政策》"
        val mStringBuilder = SpannableStringBuilder()
        mStringBuilder.append(text)

        //《用户协议》可点击
        mStringBuilder.setSpan(
            object : ClickableSpan() {
                // super is not called, so the link colour is not applied and the colour comes from
                // the ForegroundColorSpan set below.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isFakeBoldText = true
                    ds.isUnderlineText = true
                }

                override fun onClick(widget: View) {
                    // Both links log "Click_privacy", with 1 for the agreement link and 0 for the
                    // privacy link.
                    model.buriedPointAsync("Index", "Click_privacy",1)

                    WebViewActivity.openWebView(
                        requireActivity(),
                        Constants.AGREEMENT
                    )
                }
            },
            7,
            13,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        mStringBuilder.setSpan(
            object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isFakeBoldText = true
                    ds.isUnderlineText = true
                }

                override fun onClick(widget: View) {
                   model.buriedPointAsync("Index", "Click_privacy", 0)

                    WebViewActivity.openWebView(
                        requireActivity(),
                        Constants.PRAVICY
                    )
                }
            },
            14,
            20,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // This single colour span over 7..20 covers both links and the 和 between them.
        mStringBuilder.setSpan(
            ForegroundColorSpan(Color.parseColor("#A0A3B8")),
            7,
            20,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        //设置文字
        tv.movementMethod = LinkMovementMethod.getInstance();
        // The LinkMovementMethod set above is what lets the ClickableSpans receive taps.
        tv.text = mStringBuilder

    }

    override fun onBackPressed() {
        val mCurrentTime = System.currentTimeMillis()
        // For example, presses at 10,000 and 11,500 ms are 1,500 ms apart and exit. A press at
        // 13,000 ms after a hint at 10,000 ms shows the hint again and resets mPressedTime.
        if (mCurrentTime - mPressedTime <= 2000) {
            exitProcess(0)
        } else {
            ToastUtils.showLong("再按一次退出")
            mPressedTime = mCurrentTime
        }
    }

}
