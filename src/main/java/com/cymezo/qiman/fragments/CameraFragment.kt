/*
 * Shows a CameraX preview with a capture button, a front/back lens switch and a gallery picker,
 * and sends the chosen image's file path to the upload screen. Once permissions are granted,
 * onPermissionGranted waits for the viewfinder to attach, and then startCamera binds a Preview and
 * an ImageCapture use case to the view lifecycle. Switching the lens runs startCamera again, which
 * rebinds both use cases. The orientation listener runs only between onStart and onStop and keeps
 * imageCapture's target rotation following the device. Both captured photos and gallery picks lead
 * to goUploadView, and a capture needs startCamera to have built imageCapture first.
 */
package com.cymezo.qiman.fragments

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewOutlineProvider
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigatorExtras
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentCameraBinding
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.mainExecutor
import com.cymezo.qiman.utils.toggleButton
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CameraFragment : BaseFragment<FragmentCameraBinding>(R.layout.fragment_camera) {

    /**
     * Set by startCamera once the provider future resolves. If it is still null at that point,
     * startCamera throws instead of binding.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    private var preview: Preview? = null

    /**
     * Replaced on every startCamera call, so after a lens switch both capture and the orientation
     * listener act on the new instance. While it is null, captureImage throws
     * IllegalStateException.
     */
    internal var imageCapture: ImageCapture? = null

    private var displayId = -1
    /**
     * Starts on the front camera. toggleCamera flips it, startCamera binds with it, and
     * onImageSaved checks it to decide whether the saved file is processed again.
     */
    private var lensFacing: CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
    override val binding: FragmentCameraBinding by lazy { FragmentCameraBinding.inflate(layoutInflater) }

    /**
     * Clips the tips GIF to a rounded rectangle over the whole view, with a 12 dp corner radius.
     */
    private val viewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            outline?.setRoundRect(0, 0, view!!.width, view.height, Utils.dp2Px(12).toFloat());
        }
    }

    /**
     * Lazy, so requireActivity is first called in onStart, when the fragment is already attached.
     */
    private val orientationEventListener by lazy {
        object : OrientationEventListener(requireActivity()) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return
                }

                // Maps the device angle to the opposite Surface rotation. For example, 100 degrees
                // falls in 45 until 135 and gives ROTATION_270, while 20 or 330 falls to the else
                // branch and gives ROTATION_0.
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                Log.e("rotation", rotation.toString())
                // Only the capture use case follows the device; the preview keeps the rotation it
                // was built with.
                imageCapture?.targetRotation = rotation
            }
        }
    }

    /**
     * Registered while the fragment is constructed, because activity result launchers must be
     * registered before the fragment starts. If the pick is cancelled (no data) or Utils.uriToFile
     * returns null, nothing happens.
     */
    private val galleryResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.data?.data?.let { uri ->
                val file = Utils.uriToFile(uri, requireContext())
                file?.let { file ->
                    goUploadView(file.absolutePath)
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (allPermissionsGranted()) {
            onPermissionGranted()
        } else {
            permissionRequest.launch(permissions.toTypedArray())
        }
        model.buriedPointAsync("Photo", "enter", "")
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so rotation updates arrive only while the fragment is visible.
        orientationEventListener.enable()
    }

    override fun onStop() {
        super.onStop()
        orientationEventListener.disable()
    }

    override fun initViews() {
        binding.apply {
            linSwitch.setOnClickListener {
                model.buriedPointAsync("Photo", "Click_trans", "")
                toggleCamera()
            }
            // throttleFirst drops any further taps within Constants.THROTTLEFIRST milliseconds of
            // the first, so a quick double tap opens the gallery or takes a photo only once. The
            // lens switch above has no such throttle.
            linGallery.clicks()
                .throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    model.buriedPointAsync("Photo", "click_album", "")
                    gotoGallery()
                }
            btnTakePicture.clicks()
                .throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                .subscribe {
                    model.buriedPointAsync("Photo", "Click_photo", "")
                    takePicture()
                }
            imageGif.apply {
                clipToOutline = true
                outlineProvider = viewOutlineProvider
            }
            // Glide ties the GIF load to this fragment's lifecycle.
            Glide.with(this@CameraFragment).asGif()
                .load("https://static.assets.example/app/img/tips_pic.gif")
                .into(imageGif)
        }
    }

    /**
     * captureImage throws IllegalStateException when the camera has not been bound yet; such a tap
     * is logged and takes no photo.
     */
    private fun takePicture() = lifecycleScope.launch(Dispatchers.Main) {
        try {
            captureImage()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Camera not ready", e)
        }
    }

    override fun onPermissionGranted() {
        Log.e(TAG, "startCamera")
        binding.viewFinder.apply {
            // Posting waits until the view is attached, so display is available when displayId is
            // read. The camera then starts 300 ms later on the main looper, unless the screen was
            // left meanwhile; coming back starts it again.
            post {
                displayId = display.displayId
                Handler(Looper.getMainLooper()).postDelayed({
                    if (this@CameraFragment.view != null) startCamera()
                }, 300)
            }
        }

    }

    private fun startCamera() {
        val viewFinder = binding.viewFinder
        // Runs after the delayed post and again on every lens toggle. The listener runs on the
        // main executor, so it can touch the views directly. If the future fails, a snackbar is
        // shown and any earlier bindings are left as they were.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener(
            {
                // Used to bind the lifecycle of cameras to the lifecycle owner
                try {
                    cameraProvider = cameraProviderFuture.get()
                } catch (e: InterruptedException) {
                    view?.let {
                        Snackbar.make(it, "相机启动失败", Snackbar.LENGTH_SHORT).show()
                    }
                    return@addListener
                } catch (e: ExecutionException) {
                    view?.let {
                        Snackbar.make(it, "相机启动失败", Snackbar.LENGTH_SHORT).show()
                    }
                    return@addListener
                }

                // The real display metrics are passed in, but aspectRatio ignores them.
                val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
                val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)

                // The display rotation at bind time is used as the starting rotation for both use
                // cases.
                val rotation = viewFinder.display.rotation

                // CameraProvider
                val cameraProvider = cameraProvider
                    ?: throw IllegalStateException("Camera initialization failed.")

                val builderPreview = Preview.Builder()
                    .setTargetAspectRatio(screenAspectRatio)
                    .setTargetRotation(rotation)
                preview = builderPreview.build()

                // ImageCapture
                val builder = ImageCapture.Builder()
                    .setTargetResolution(
                        Size(1500, 2000)
                    )
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setTargetRotation(rotation)
                imageCapture = builder.build()

                // Must unbind the use-cases before rebinding them
                cameraProvider.unbindAll()

                // Binding to viewLifecycleOwner releases the camera when the fragment's view is
                // destroyed. A bind failure is only logged.
                try {
                    // A variable number of use-cases can be passed here
                    cameraProvider.bindToLifecycle(
                        viewLifecycleOwner,
                        lensFacing,
                        preview!!,
                        imageCapture!!
                    )

                    // Attach the viewfinder's surface provider to preview use case
                    preview?.setSurfaceProvider(viewFinder.surfaceProvider)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to bind use cases", e)
                }
            }, ContextCompat.getMainExecutor(requireContext())
        )
    }

    // The preview always uses the 4:3 ratio
    private fun aspectRatio(width: Int, height: Int): Int {
        // Width and height are not used, so every screen gets RATIO_4_3.
        return AspectRatio.RATIO_4_3
    }

    private fun captureImage() {
        val photoCaptureImage = imageCapture
            ?: throw IllegalStateException("Camera initialization failed.")

        // Create output file to hold the image
        val photoFile = File(
            outputDirectory,
            "QM" + System.currentTimeMillis() + ".jpg"
        )

        // The captured image is written into photoFile
        val options = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // Setup image capture listener which is triggered after photo has
        // been taken
        photoCaptureImage.takePicture(
            options,
            requireActivity().mainExecutor(),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // A front-camera photo is decoded and passed to Utils.decodeBitmap, and the
                    // file it returns is uploaded only if it is not null. A back-camera file is
                    // uploaded as saved.
                    if (lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA) {
                        Utils.decodeBitmap(
                            BitmapFactory.decodeFile(photoFile.absolutePath),
                            outputDirectory,
                            photoFile
                        )?.let {
                            goUploadView(it.absolutePath)
                        }
                    } else {
                        goUploadView(photoFile.absolutePath)
                    }
                }

                // The snackbar is shown only if the view still exists, because the callback may
                // arrive after the screen is gone.
                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed", exception)
                    view?.let { Snackbar.make(it, "拍照失败", Snackbar.LENGTH_SHORT).show() }
                }

            })
    }

    private fun goUploadView(path: String) {
        // Does nothing once the view is gone, so a late capture or gallery result does not
        // navigate.
        view?.let {
            val bundle = bundleOf("path" to path)
            // The viewfinder is the shared element named "SharedImage", so the transition to the
            // upload screen can animate from it; the path travels under the "path" key.
            val extras = FragmentNavigatorExtras(binding.viewFinder to "SharedImage")
            Navigation.findNavController(it)
                .navigate(R.id.action_cameraFragment_to_uploadFragment, bundle, null, extras)
        }
    }

    fun toggleCamera() {
        // toggleButton receives whether the back camera is active now and a 180 degree turn. The
        // boolean its callback gets chooses the back camera when true, and startCamera then
        // rebinds with that lens.
        binding.btnSwitch.toggleButton(lensFacing == CameraSelector.DEFAULT_BACK_CAMERA, 180f) {
            lensFacing = if (it) CameraSelector.DEFAULT_BACK_CAMERA
            else CameraSelector.DEFAULT_FRONT_CAMERA
            startCamera()
        }
    }

    private fun gotoGallery() {
        // Asks for a single image from the external MediaStore images collection; the result comes
        // back through galleryResult.
        val intent =
            Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryResult.launch(intent)
    }

    override fun onBackPressed() {
        // Pops this screen off the navigation back stack, and does nothing if the view no longer
        // exists.
        view?.let { Navigation.findNavController(it).popBackStack() }
    }

    companion object {
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }
}
