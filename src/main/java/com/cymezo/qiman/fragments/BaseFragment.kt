package com.cymezo.qiman.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBinding
import com.cymezo.qiman.MainActivity
import com.cymezo.qiman.MainViewModel
import java.io.File

/**
 * Every screen: its view comes from binding, initViews fills it, and MainActivity hands it the
 * back presses. model is the one MainViewModel of the activity, shared by all screens.
 */
abstract class BaseFragment<VB : ViewBinding>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    protected val TAG: String = javaClass.simpleName

    abstract val binding: VB

    val model: MainViewModel by activityViewModels()

    val parentActivity: MainActivity
        get() = requireActivity() as MainActivity

    /**
     * The screen's background, scaled to the screen width.
     */
    var convertBmp: Bitmap? = null

    /**
     * Where photos taken on this screen are written.
     */
    val outputDirectory: File
        get() = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: requireContext().filesDir

    val permissions = listOf(Manifest.permission.CAMERA)

    /**
     * Calls onPermissionGranted once every permission asked for is granted.
     */
    val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.isNotEmpty() && result.values.all { it }) onPermissionGranted()
        }

    fun allPermissionsGranted() = permissions.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    open fun onPermissionGranted() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    abstract fun initViews()

    abstract fun onBackPressed()
}
