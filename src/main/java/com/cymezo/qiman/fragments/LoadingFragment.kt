/*
 * Shows a waiting screen while an image result arrives: a screen-sized background, the photo from
 * the "path" argument cropped to a tinted oval, a GIF spinner, and captions that appear one per
 * second. It observes model.isImageResultBool, where success moves on to the preview screen and a
 * failure with a message shows a dialog that closes itself after two seconds and then goes back
 * through onBackPressed. onDestroyView swaps in a new LiveData so a later visit cannot pick up
 * this result. onBackPressed returns to the camera and clears model.compositeDisposable.
 */
package com.cymezo.qiman.fragments

import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentLoadingBinding
import com.cymezo.qiman.entity.BaseMessage
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.convertSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingFragment : BaseFragment<FragmentLoadingBinding>(R.layout.fragment_loading) {

    /**
     * Shown in this order by loadingTextView, one caption per second.
     */
    private val labels = arrayOf("恭喜你", "推开了新世界的大门", "走进新的次元", "不要紧张~", "不要激动~", "那个“你”", "就要来了~")

    override val binding: FragmentLoadingBinding by lazy {
        FragmentLoadingBinding.inflate(
            layoutInflater
        )
    }


    override fun initViews() {
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.qimanloading)
        // Scaled to the screen size and kept in the inherited convertBmp.
        convertBmp = bitmap!!.convertSize(Utils.screenWidth, Utils.screenHeight, true)
        if (convertBmp != null) {
            binding.bgSky.setImageBitmap(convertBmp)
        }

        // The photo path arrives in the navigation arguments under "path" and is loaded into
        // imgHuman by Glide below.
        val path = arguments?.get("path") as String
        binding.imgHuman.apply {
            // The filter lays a translucent black tint over the photo, and clipToOutline with
            // viewOutlineProvider crops the view to an oval.
            setColorFilter(Color.parseColor("#30000000"))
            clipToOutline = true
            outlineProvider = viewOutlineProvider
        }

        Glide.with(this).load(path).into(binding.imgHuman)
        Glide.with(this).asGif().load(R.drawable.loading).into(binding.imgLoading)

        // The observer is bound to the fragment's own lifecycle, not its view's.
        model.isImageResultBool.observe(this, Observer { message ->//接口返回信息
            if (message.success) {                                      //成功
                view?.let { Navigation.findNavController(it).navigate(R.id.action_loadingFragment_to_previewFragment) }
            } else {                                       //失败
                // A failure with a null msg shows nothing and leaves the user on this screen.
                if (view != null && message.msg != null)
                    requireActivity().let {
                        Utils.showD(
                            it, R.layout.toast,
                            object : Utils.Iview2 {
                                override fun setView(v: View?, dialog: Dialog?) {
                                    if (v != null)
                                        v.findViewById<TextView>(R.id.text).text = message.msg
                                    if (dialog != null) {
                                        dialog.setCanceledOnTouchOutside(true)
                                        // Tapping outside and the 2-second timer both dismiss the
                                        // dialog, so either way the user goes back to the camera
                                        // through onBackPressed.
                                        dialog.setOnDismissListener {
                                            onBackPressed()
                                        }
                                    }
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        dialog?.dismiss()
                                    }, 2000L)
                                }
                            }
                        )
                    }
            }
        })
        loadingTextView()
    }

    /**
     * The loop runs in lifecycleScope, so it stops when the fragment is destroyed; with seven
     * labels the last one appears about 6 s after the first.
     */
    private fun loadingTextView() =
        lifecycleScope.launch {
            labels.forEach {
                val tv = TextView(requireContext())
                tv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                tv.setTextColor(Color.parseColor("#858ECE"))
                tv.textSize = 14f
                tv.text = it
                tv.setPadding(0, 0, 0, Utils.dp2Px(10))
                binding.linText.addView(tv)
                delay(1000)
            }
        }

    private val viewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            // The oval fills the view's full width and height, so a square view shows as a circle.
            outline?.setOval(0, 0, view!!.width, view.height)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // LiveData replays its latest value to new observers, so a fresh instance stops the next
        // loading screen from reacting at once to this result.
        model.isImageResultBool = MutableLiveData<BaseMessage>()
    }

    override fun onBackPressed() {
        view?.let { Navigation.findNavController(it).navigate(R.id.aciton_loading_to_cameraFragment) }
        // Clearing the model's compositeDisposable disposes the subscriptions still held there.
        model.compositeDisposable.clear()
    }
}
