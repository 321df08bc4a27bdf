/*
 * Shows the image whose file path arrives in the "path" argument and lets the user confirm or
 * cancel it. Confirm records a buried point, hands the file to model.upLoadImage and then
 * navigates to the loading screen, passing the same path on. Cancel records its own point and pops
 * the back stack. The shared image transition set in onCreate animates the image in from the
 * previous screen.
 */
package com.cymezo.qiman.fragments

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.transition.TransitionInflater
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentUploadBinding
import java.io.File
import java.util.concurrent.TimeUnit

class UploadFragment : BaseFragment<FragmentUploadBinding>(R.layout.fragment_upload) {
    override val binding: FragmentUploadBinding by lazy {
        FragmentUploadBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedElementEnterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.shared_image)
    }

    override fun initViews() {
        // The "path" argument must be present and must be a String; if it is missing, this cast
        // throws before any view is set up.
        val path = arguments?.get("path") as String
        Glide.with(this)
            .load(path)
            .into(binding.mainImage)
        binding.linBack.apply {
            setOnClickListener {
                model.buriedPointAsync("photo_confirm", "Click_cancel", "")
                onBackPressed()
            }
        }
        binding.linOk.apply {
            // The throttle window is Constants.THROTTLEFIRST counted in milliseconds; only the
            // first click in each window goes through.
            clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS).subscribe {
                model.buriedPointAsync("photo_confirm", "Click_confirm", "")
                model.upLoadImage(File(path))
                // view?.run skips navigation if the fragment's view is already gone when the click
                // arrives.
                view?.run {
                    Navigation.findNavController(this).navigate(
                        R.id.action_uploadFragment_to_loadingFragment,
                        bundleOf("path" to path)
                    )
                }
            }
        }


    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackPressed() {
        view?.run {
            Navigation.findNavController(this).popBackStack()
        }
    }

}
