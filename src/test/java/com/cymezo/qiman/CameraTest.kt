/*
 * Robolectric tests for the camera screen, driven through helpers inherited from AppTest such as
 * toCamera, idle, waitFor and shown. Each test answers the runtime camera permission and then
 * checks what happens through the entries logged under the "CameraFragment" and "ImageCapture"
 * tags, the fragment on screen, or files on disk. Timing depends on the delayed camera start, so
 * the main looper is advanced by explicit milliseconds. The last test calls Utils.decodeBitmap
 * directly and checks that it mirrors the pixels of a decoded photo.
 */
package com.cymezo.qiman

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA
import androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA
import com.cymezo.qiman.fragments.CameraFragment
import com.cymezo.qiman.fragments.MainFragment
import com.cymezo.qiman.fragments.UploadFragment
import com.cymezo.qiman.utils.Utils
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

class CameraTest : AppTest() {
    /**
     * Casts whatever fragment is shown, so this throws if read after the app has left the camera
     * screen.
     */
    private val camera get() = shown as CameraFragment
    /**
     * A getter, so each read returns the current entries and waitFor can poll it for new ones.
     */
    private val logs get() = ShadowLog.getLogsForTag("CameraFragment")

    /** Answers the camera permission request, then runs ms of the main looper (400: past the delayed camera start). */
    private fun answerPermission(result: Int, ms: Long = 400) {
        val asked = shadowOf(activity).lastRequestedPermission
        // Only the single CAMERA permission may be asked for, and the answer below supplies
        // exactly one result to match it.
        assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        idle(ms)
    }

    @Test
    fun grantedCameraStartsCameraXSwitchesLensAndTheShutterReachesIt() {
        toCamera()
        answerPermission(PERMISSION_GRANTED)
        // Two entries are expected: "startCamera", then a bind failure carrying an
        // IllegalArgumentException. The test treats reaching the bind step as success, not a
        // running preview.
        waitFor("bind") { logs.size == 2 }
        assertEquals("startCamera", logs[0].msg)
        assertEquals("Failed to bind use cases", logs[1].msg)
        assertTrue(logs[1].throwable is IllegalArgumentException)

        // lensFacing is private and is read by reflection, so renaming that field breaks this test
        // at run time.
        val lens = CameraFragment::class.java.getDeclaredField("lensFacing").apply { isAccessible = true }
        val lenses = mutableListOf(lens.get(camera))
        // Two taps with 300 ms idle after each. Together with the starting value this gives front,
        // back, front, so every tap flips the lens.
        repeat(2) {
            camera.binding.linSwitch.performClick()
            idle(300)
            lenses += lens.get(camera)
        }
        assertEquals(listOf(DEFAULT_FRONT_CAMERA, DEFAULT_BACK_CAMERA, DEFAULT_FRONT_CAMERA), lenses)
        // Waits until two more entries follow the two from the first start, showing a rebind
        // happened after the switches.
        waitFor("rebind") { logs.size == 4 }

        camera.binding.btnTakePicture.performClick()
        // The shutter counts as reaching CameraX when ImageCapture logs "takePictureInternal". The
        // screen must still be the camera afterwards.
        waitFor("capture") { ShadowLog.getLogsForTag("ImageCapture").any { it.msg == "takePictureInternal" } }
        assertTrue(shown is CameraFragment)
    }

    @Test
    fun refusedPermissionLeavesTheScreenWithoutACamera() {
        toCamera()
        answerPermission(PERMISSION_DENIED)
        // Runs well past the 400 ms start delay to show that a refusal starts nothing, not even
        // the "startCamera" entry.
        idle(1000)
        assertNull(camera.imageCapture)
        assertTrue(logs.isEmpty())
        // With imageCapture still null, the shutter only logs "Camera not ready" and stays on this
        // screen.
        camera.binding.btnTakePicture.performClick()
        idle()
        assertEquals("Camera not ready", logs.single().msg)
        assertTrue(shown is CameraFragment)
    }

    @Test
    fun leavingBeforeTheDelayedCameraStartStartsNoCamera() {
        toCamera()
        // ms = 0 leaves the delayed start pending, so the back press below happens before it
        // fires.
        answerPermission(PERMISSION_GRANTED, ms = 0)
        camera.onBackPressed()
        idle(400)
        assertTrue(shown is MainFragment)
        // Only the "startCamera" entry appears and no bind entry, so leaving cancelled the delayed
        // bind.
        assertEquals(listOf("startCamera"), logs.map { it.msg })
    }

    @Test
    fun galleryPickOpensTheUploadScreenWithACopyAndACancelStays() {
        val image = photo()
        val uri = Uri.parse("content://media/external/images/media/7")
        toCamera()
        // Makes the content resolver serve the photo's bytes for this uri, standing in for a
        // gallery item.
        shadowOf(activity.contentResolver).registerInputStream(uri, image.inputStream())
        // First round: a cancel with no data, which must leave the camera screen showing (checked
        // at the start of the next round). Second round: an OK carrying the uri.
        for ((result, data) in listOf(RESULT_CANCELED to null, RESULT_OK to Intent().setData(uri))) {
            assertTrue(shown is CameraFragment)
            camera.binding.linGallery.performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, pick.action)
            shadowOf(activity).receiveResult(pick, result, data)
            idle()
            waitOutThrottle()
        }
        val path = (shown as UploadFragment).requireArguments().getString("path")!!
        // The upload screen gets a path to a file whose bytes match the picked image byte for
        // byte.
        assertArrayEquals(image.readBytes(), File(path).readBytes())
    }

    /**
     * Native graphics mode makes BitmapFactory decode real pixels, which the colour check below
     * reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun decodeBitmapMirrorsThePhotoIntoTheOutputDirectory() {
        val dir = toCamera().outputDirectory
        val bytes = photo().readBytes()
        val taken = File(dir, "QM1.jpg")
        // decodeBitmap is given the bitmap, the output directory and the target file, and must
        // return that same target file.
        val out = Utils.decodeBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), dir, taken)
        assertEquals(taken, out)
        val mirrored = ImageIO.read(out)
        // Samples x = 10 and x = 110 on row 80 and labels each pixel by comparing its red byte
        // (bits 16–23) with its blue byte. For example, 0xFFE01020 has red 224 and blue 32, so it
        // is "red". Blue on the left and red on the right means the image was flipped
        // horizontally.
        val colors = listOf(10, 110).map { mirrored.getRGB(it, 80).let { c -> if ((c shr 16 and 255) > (c and 255)) "red" else "blue" } }
        assertEquals(listOf("blue", "red"), colors)
    }
}
