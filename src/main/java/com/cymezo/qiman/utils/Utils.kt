package com.cymezo.qiman.utils

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import com.cymezo.qiman.App
import java.io.File
import java.io.IOException

object Utils {

    val screenWidth: Int
        @JvmName("screenWidthPx") get() = App.instance.resources.displayMetrics.widthPixels

    val screenHeight: Int
        @JvmName("screenHeightPx") get() = App.instance.resources.displayMetrics.heightPixels

    fun getScreenWidth() = screenWidth

    fun getScreenHeight() = screenHeight

    fun dp2Px(dp: Int): Int = (dp * App.instance.resources.displayMetrics.density + 0.5f).toInt()

    interface Iview2 {
        fun setView(view: View?, dialog: Dialog?)
    }

    /**
     * Shows layout in a dialog; iview fills the view and sets the dialog up before it shows.
     */
    fun showD(activity: Activity, @LayoutRes layout: Int, iview: Iview2): Dialog {
        val view = LayoutInflater.from(activity).inflate(layout, null)
        val dialog = Dialog(activity)
        dialog.setContentView(view)
        iview.setView(view, dialog)
        dialog.show()
        return dialog
    }

    /**
     * Mirrors a front-camera photo left to right and writes it as file's name in dir.
     * Returns that file, or null when there is no bitmap or it can't be written.
     */
    fun decodeBitmap(bitmap: Bitmap?, dir: File, file: File): File? {
        bitmap ?: return null
        val matrix = Matrix().apply { postScale(-1f, 1f) }
        val mirrored = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val out = File(dir, file.name)
        return try {
            out.outputStream().use { mirrored.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            out
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Copies what uri points at (a picked image) into the cache. Null when it can't be read.
     */
    fun uriToFile(uri: Uri, context: Context): File? = try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            File(context.cacheDir, "pick_" + System.currentTimeMillis() + ".jpg").also { file ->
                file.outputStream().use { input.copyTo(it) }
            }
        }
    } catch (e: IOException) {
        null
    }

    /**
     * Adds the image in file to the album through MediaStore.
     */
    fun saveBitmapToAlbum(activity: Activity, file: File): Uri? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "QM" + System.currentTimeMillis())
            put(MediaStore.Images.Media.MIME_TYPE, options.outMimeType ?: "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = activity.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
        return uri
    }

    fun getVerName(): String =
        App.instance.packageManager.getPackageInfo(App.instance.packageName, 0).versionName ?: ""

    /**
     * The weekday word for Calendar.DAY_OF_WEEK, where 1 is Sunday: "日", "一" … "六".
     */
    fun chineseNumber(dayOfWeek: Int): String = "日一二三四五六"[(dayOfWeek - 1) % 7].toString()
}
