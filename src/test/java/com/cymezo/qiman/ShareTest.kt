/*
 * Robolectric tests of the share offer shown when leaving the buy screen with back. A successful
 * share closes the dialog, opens the saved screen with one merged picture from the server, and
 * stores "isFirstUse", after which the offer is not shown again. With the server stopped, every
 * share toasts a failure, nothing is stored, and Cancel leaves for the preview.
 */
package com.cymezo.qiman

import android.view.View
import com.cymezo.qiman.fragments.BuyFragment
import com.cymezo.qiman.fragments.PreviewFragment
import com.cymezo.qiman.fragments.SavedFragment
import com.cymezo.qiman.http.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ShareTest : AppTest() {
    /**
     * The platform name after the last " to " in each ShareAction entry.
     */
    private val shares get() = ShadowLog.getLogsForTag("ShareAction").map { it.msg.substringAfterLast(" to ") }

    /**
     * Waits for the price first, then presses back; the dialog shown at that moment is the share
     * offer.
     */
    private fun backOnTheBuyScreen(): android.app.Dialog {
        toBuy()
        waitFor("price") { activity.model.priceResult.value != null }
        activity.onBackPressed()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun backOnTheBuyScreenOffersAShareThatEarnsThePictureOnce() {
        val dialog = backOnTheBuyScreen()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.sharePYQ).performClick()
        assertEquals(listOf("WEIXIN_CIRCLE"), shares)
        waitFor("saved screen") { shown is SavedFragment }
        assertFalse(dialog.isShowing)
        val path = shown!!.requireArguments().getStringArrayList("path")!!
        // The saved screen gets exactly one picture, under the server's "files/m" path.
        assertTrue(path.single().startsWith(server.baseUrl + "files/m"))
        // Storing "isFirstUse" marks the offer as used.
        assertTrue(SPUtils.getInstance().contains("isFirstUse"))

        activity.onBackPressed()
        idle()
        (shown as PreviewFragment).binding.btnSave.performClick()
        idle()
        // Leaving the buy screen a second time goes straight to the preview. Only one dialog with
        // share buttons was ever shown, so the offer appears once.
        activity.onBackPressed()
        idle()
        assertTrue(shown is PreviewFragment)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.shareQQ) != null })
    }

    @Test
    fun aFailedShareToastsAndCancelLeavesTheBuyScreen() {
        val dialog = backOnTheBuyScreen()
        val buttons = listOf(R.id.shareQQ, R.id.shareWX, R.id.sharePYQ, R.id.shareQQZONE)
        withServerStopped {
            buttons.forEach { dialog.findViewById<View>(it).performClick() }
            // Each failed share shows a toast, so four toasts mean every button has finished.
            waitFor("share errors") { ShadowToast.shownToastCount() == 4 }
        }
        assertEquals(listOf("QQ", "WEIXIN", "WEIXIN_CIRCLE", "QZONE"), shares)
        assertEquals("分享失败！", toast)
        assertTrue(dialog.isShowing)
        assertTrue(shown is BuyFragment)
        // Failed shares store nothing, so the offer stays available.
        assertFalse(SPUtils.getInstance().contains("isFirstUse"))

        // Cancel closes the offer and leaves the buy screen for the preview.
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(shown is PreviewFragment)
    }
}
