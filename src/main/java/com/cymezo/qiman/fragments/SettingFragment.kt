/*
 * Builds the settings screen: a screen-sized background, throttled rows that open the feedback,
 * agreement and privacy pages in a web view, two rows that expand or collapse a hidden section, a
 * link to orders, and a nickname taken from the view model's price result. Back simply pops the
 * navigation stack.
 */
package com.cymezo.qiman.fragments

import android.graphics.BitmapFactory
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentSettingBinding
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.convertSize
import com.cymezo.qiman.view.WebViewActivity
import kotlinx.coroutines.async
import java.util.concurrent.TimeUnit

class SettingFragment : BaseFragment<FragmentSettingBinding>(R.layout.fragment_setting) {
    override val binding: FragmentSettingBinding by lazy { FragmentSettingBinding.inflate(layoutInflater) }
    override fun initViews() {
        // The scaled background is applied through runOnUiThread so the view is only touched on
        // the UI thread; a null convertBmp leaves the image unset.
        lifecycleScope.async {
            val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.setting_bg)
            convertBmp = bitmap.convertSize(Utils.getScreenWidth(), Utils.getScreenHeight(), true)
            convertBmp?.let {
                requireActivity().runOnUiThread { binding.background.setImageBitmap(convertBmp) }

            }
        }
        binding.run {
            linFeedback.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                WebViewActivity.openWebView(requireActivity(),Constants.FEEDBACK)

            }
            buildTv.text = Utils.getVerName()
            xy.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                  WebViewActivity.openWebView(requireActivity(),Constants.AGREEMENT)
                }
            ys.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    WebViewActivity.openWebView(requireActivity(),Constants.PRAVICY)
                }
            linOus.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Toggles the section: a gone section becomes visible with its arrow turned 90
                    // degrees, and a visible one is hidden with the arrow back at 0.
                    if (ous.visibility == View.GONE) {
                        imgOus.rotation = 90F
                        ous.visibility = View.VISIBLE
                    } else {
                        ous.visibility = View.GONE
                        imgOus.rotation = 0F
                    }
                }
            // Unthrottled, unlike the other rows; the view check skips navigation when the
            // fragment no longer has a view.
            linOrder.setOnClickListener {
                view?.let {
                    findNavController().navigate(R.id.action_settingFragment_to_orderFragment)
                }
            }

            linId.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    if (uuid.visibility == View.GONE) {
                        imgUid.rotation = 90F
                        uuid.visibility = View.VISIBLE
                    } else {
                        uuid.visibility = View.GONE
                        imgUid.rotation = 0F
                    }
                }

            model.priceResult.observe(this@SettingFragment) {
                // Whatever is stored under "nickname" is shown through toString, so a missing key
                // shows the text null.
                tvUid.text = it["nickname"].toString()
            }
        }
    }

    /**
     * Pops instead of naming a destination, so back returns to whichever screen opened settings;
     * nothing happens without a view.
     */
    override fun onBackPressed() {
        view?.let {
            Navigation.findNavController(it).popBackStack()
        }
    }

}
