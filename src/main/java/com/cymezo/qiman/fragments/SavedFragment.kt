/*
 * Shows the images made for an order: it counts them, displays the first, and fetches every one to
 * a local file through a shared Glide download builder. The images come either from the view
 * model's merge result or from a "path" string list in the arguments, and each one is loaded into
 * mRequestBuilder and preloaded. The builder's listener copies each ready file to the album and
 * keeps it in tempFile, which the four share buttons pass to the parent activity. The
 * "isFromOrder" argument decides where the back press leads, and leaving the view replaces the
 * merge result LiveData.
 */
package com.cymezo.qiman.fragments

import android.graphics.BitmapFactory
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentSavedBinding
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.convertSize
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.coroutines.async
import java.io.File
import java.util.concurrent.TimeUnit

class SavedFragment : BaseFragment<FragmentSavedBinding>(R.layout.fragment_saved) {
    override val binding: FragmentSavedBinding by lazy { FragmentSavedBinding.inflate(layoutInflater) }
    /**
     * Holds the last file Glide reported ready; it stays null until a download finishes, and share
     * clicks do nothing while it is null.
     */
    private var tempFile: File? = null
    /**
     * Download-only builder created on first use, so every image here resolves to a cached File
     * rather than a bitmap.
     */
    val mRequestBuilder: RequestBuilder<File> by lazy {
        Glide.with(this).downloadOnly()
    }
    private var isFromOrder = false

    override fun initViews() {
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.bg_save)
        convertBmp = bitmap.convertSize(Utils.getScreenWidth(), Utils.getScreenHeight(), true)
        convertBmp?.let { binding.background.setImageBitmap(it) }

        binding.run {
            // throttleFirst passes the first click and drops further clicks for
            // Constants.THROTTLEFIRST milliseconds, so one tap sends one tracking event and one
            // share.
            shareQQ.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    model.buriedPointAsync("Package_buy", "Click_share", "QQ")
                    tempFile?.let { parentActivity.shareImage(SHARE_MEDIA.QQ, it) }
                }
            shareWX.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    model.buriedPointAsync("Package_buy", "Click_share", "微信")
                    tempFile?.let { parentActivity.shareImage(SHARE_MEDIA.WEIXIN, it) }
                }
            sharePYQ.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    model.buriedPointAsync("Package_buy", "Click_share", "朋友圈")
                    tempFile?.let {
                        parentActivity.shareImage(SHARE_MEDIA.WEIXIN_CIRCLE, it)
                    }
                }
            shareQQZONE.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    model.buriedPointAsync("Package_buy", "Click_share", "QQ空间")
                    tempFile?.let { parentActivity.shareImage(SHARE_MEDIA.QZONE, it) }
                }
        }

        // Empty results are ignored; with three results the badge reads 3, the first result is
        // shown, and all three, the first included, are queued for download.
        model.imageMergeResult.observe(this) {
            if (it.data.isNotEmpty()) {
                binding.picNumber.visibility = View.VISIBLE
                binding.picNumber.text = it.data.size.toString()
                binding.saveTv.visibility = View.GONE
                Glide.with(this).asBitmap().load(it.data[0].result).into(binding.image)
                lifecycleScope.async {
                    it.data.forEach { entity ->
                        mRequestBuilder.load(entity.result)
                        mRequestBuilder.preload()
                    }
                }
            }
        }

        // Every preloaded file is saved to the album and kept for sharing
        mRequestBuilder.listener(object : RequestListener<File> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<File>?,
                isFirstResource: Boolean
            ): Boolean {
                // Returning false lets Glide report the failure to the target as usual; nothing is
                // saved and tempFile keeps its earlier value.
                return false
            }

            // Returning true marks the resource as handled by this listener, so Glide does not
            // pass it on to the request's target.
            override fun onResourceReady(
                resource: File?,
                model: Any?,
                target: Target<File>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                if (resource != null) {
                    Utils.saveBitmapToAlbum(requireActivity(), resource)
                    // Each ready file replaces the previous one, so sharing uses whichever
                    // download finished last.
                    tempFile = resource
                }
                return true
            }
        })

        arguments?.let {
            // Defaults to false when absent, which sends back presses to the preview screen.
            isFromOrder = it.getBoolean("isFromOrder", false)
            it.getStringArrayList("path")?.let { path ->
                if (path.isNotEmpty()) {
                    binding.saveTv.visibility = View.GONE
                    Glide.with(this).load(path[0]).into(binding.image)
                    path.let { lst ->
                        for (content in lst) {
                            mRequestBuilder.load(content)
                            mRequestBuilder.preload()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the merge result shown here, so a saved screen opened later from orders or a
        // share does not show it again.
        model.imageMergeResult = MutableLiveData()
    }

    override fun onBackPressed() {
        view?.let {
            // Returns to the screen that opened this one: the order list when isFromOrder was set,
            // otherwise the preview.
            if (isFromOrder) {
                Navigation.findNavController(it)
                    .navigate(R.id.action_savedFragment_to_orderFragment)
            } else {
                Navigation.findNavController(it)
                    .navigate(R.id.action_savedFragment_to_previewFragment)
            }
        }
    }


}
