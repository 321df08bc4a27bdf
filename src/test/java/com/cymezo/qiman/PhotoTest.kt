/*
 * Robolectric tests for the upload, loading and preview flow against the test server. A confirmed
 * upload fills the model's imageResult and moves on to the preview, where tapping a style makes it
 * only once and saving passes the made picture and chosen background to the buy screen. A style
 * with no backgrounds cannot be saved. A file the server rejects or a stopped server shows a
 * message dialog on the loading screen, which closes after about two seconds and goes back to the
 * camera.
 */
package com.cymezo.qiman

import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.cymezo.qiman.fragments.BuyFragment
import com.cymezo.qiman.fragments.CameraFragment
import com.cymezo.qiman.fragments.LoadingFragment
import com.cymezo.qiman.fragments.PreviewFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PhotoTest : AppTest() {

    @Test
    fun confirmUploadsThePhotoAndTheLoadingScreenMovesOnToThePreview() {
        upload(photo())
        waitFor("preview") { shown is PreviewFragment }
        val result = activity.model.imageResult.value!!.data
        assertTrue(result.size > 1)
        // The first style is already made when the preview opens; the second is checked below as
        // not yet made.
        assertTrue(result[0].isDo)
        // Events the server recorded for this user, written as "interface/operation".
        val events = server.buriedPoints.filter { it["user"] == user }.map { "${it["interface"]}/${it["operation"]}" }
        assertTrue(events.containsAll(listOf("Index/Click_index", "photo_confirm/Click_confirm")))
    }

    @Test
    fun anAnswerThatComesBeforeTheLoadingScreenObservesStillReachesIt() {
        // Uploads before the loading screen exists. LiveData hands its latest value to a new
        // observer, so the loading screen still receives the answer.
        val path = photo().absolutePath
        toCamera()
        navigate(R.id.action_cameraFragment_to_uploadFragment, "path" to path)
        activity.model.upLoadImage(File(path))
        waitFor("upload answer") { activity.model.imageResult.value != null }
        navigate(R.id.action_uploadFragment_to_loadingFragment, "path" to path)
        waitFor("preview") { shown is PreviewFragment }
    }

    @Test
    fun cancelOnTheUploadScreenGoesBack() {
        toCamera()
        navigate(R.id.action_cameraFragment_to_uploadFragment, "path" to photo().absolutePath)
        activity.findViewById<android.view.View>(R.id.linBack).performClick()
        idle()
        assertTrue(shown is CameraFragment)
    }

    @Test
    fun previewMakesAStyleOnceAndShowsTheChosenBackground() {
        val preview = toPreview()
        val styles = activity.model.imageResult.value!!.data
        val photos = preview.binding.recyclerPhoto
        assertEquals(styles.size, photos.adapter!!.itemCount)
        assertEquals(styles[0].bg.size, preview.binding.recyclerBackground.adapter!!.itemCount)

        // Tapping a style not yet made asks the server to make it and replaces its url with a
        // server url. A second tap must leave that url unchanged.
        val before = styles[1].url
        photos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor("trans_photo") { styles[1].isDo }
        val made = styles[1].url
        assertNotEquals(before, made)
        assertTrue(made.startsWith(server.baseUrl))
        photos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(made, styles[1].url)

        idle(100)
        // Chooses the third background, so the buy screen must receive bg[2] of the chosen style.
        preview.binding.recyclerBackground.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        preview.binding.btnSave.performClick()
        idle()
        val buy = shown as BuyFragment
        assertEquals(made, buy.requireArguments().getString("human"))
        assertEquals(styles[1].bg[2].bgurl, buy.requireArguments().getString("background"))

        NavHostFragment.findNavController(buy).popBackStack()
        idle()
        // After returning, the background list still has one decoration, so showing the preview
        // again does not add a second one.
        assertEquals(1, preview.binding.recyclerBackground.itemDecorationCount)
    }

    @Test
    fun aStyleWithNoBackgroundsShowsNoneAndIsNotSaved() {
        val preview = toPreview()
        // Empties the first style's backgrounds before tapping it, so no background can be chosen
        // and Save stays on the preview.
        activity.model.imageResult.value!!.data[0].bg = arrayListOf()
        preview.binding.recyclerPhoto.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle(100)
        assertEquals(0, preview.binding.recyclerBackground.childCount)
        preview.binding.btnSave.performClick()
        idle()
        assertTrue(shown is PreviewFragment)
    }

    @Test
    fun cancelOnThePreviewGoesToTheCamera() {
        toPreview().binding.btnCancel.performClick()
        idle()
        assertTrue(shown is CameraFragment)
    }

    @Test
    fun aFileThatIsNotAnImageShowsTheServersMessageThenGoesBackToTheCamera() {
        // A .jpg name with text inside. The expected dialog text is the message the server returns
        // for it.
        upload(File.createTempFile("note", ".jpg").apply { writeText("not a picture") })
        assertFailureShownThenCamera("图片无法识别，请换一张照片")
    }

    @Test
    fun noConnectionShowsATimeoutThenGoesBackToTheCamera() = withServerStopped {
        upload(photo())
        assertFailureShownThenCamera("连接超时！")
    }

    private fun assertFailureShownThenCamera(message: String) {
        // The dialog appears while the loading screen is still shown; after 2000 ms it has closed
        // and the camera is back.
        waitFor("failure dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(message, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text).text.toString())
        assertTrue(shown is LoadingFragment)
        idle(2000)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shown is CameraFragment)
    }
}
