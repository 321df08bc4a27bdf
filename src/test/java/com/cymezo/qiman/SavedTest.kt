/*
 * Robolectric test of the saved screen after a paid purchase of three picks. It checks that the
 * order's pictures land in the MediaStore album and are counted and shown, and that the four share
 * buttons all log the same saved file. Back returns to the preview. Reopening the order from the
 * order list saves the same three pictures again.
 */
package com.cymezo.qiman

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore.Images.Media
import android.view.View
import com.alipay.sdk.app.PayTask
import com.cymezo.qiman.fragments.OrderFragment
import com.cymezo.qiman.fragments.PreviewFragment
import com.cymezo.qiman.fragments.SavedFragment
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class SavedTest : AppTest() {
    /** The album's pictures, oldest first, read back through MediaStore. */
    private fun album(): List<String> {
        val r = activity.contentResolver
        // Sorted by _ID ascending, so rows come back in insertion order. Each picture is read as
        // bytes and turned into a string, so pictures compare by content.
        return r.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID), null, null, Media._ID)!!.use { c ->
            List(c.count) {
                c.moveToNext()
                r.openInputStream(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0)))!!
                    .use { it.readBytes().contentToString() }
            }
        }
    }

    @Test
    fun savedScreenShowsSavesAndSharesThePicturesThenGoesBack() {
        val choose = toChoose()
        (0..2).forEach { choose.pick(1, it) }
        PayTask.standInResultStatus = "9000"
        choose.binding.appCompatButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.imageView7).performClick()
        waitFor("saved screen") { shown is SavedFragment }
        val saved = shown as SavedFragment
        waitFor("album") { album().size == 3 }
        val urls = server.orders(user!!).single()["url_list"] as List<*>
        // Compared as sets, since only which pictures were saved is checked, not their order.
        assertEquals(urls.map { URL(it as String).readBytes().contentToString() }.toSet(), album().toSet())
        assertEquals("3", saved.binding.picNumber.text.toString())
        // The top-left pixel of the first picture identifies it in the image view below.
        val first = BitmapFactory.decodeStream(URL(urls[0] as String).openStream()).getPixel(0, 0)
        waitFor("first picture") { (saved.binding.image.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == first }

        listOf(saved.binding.shareQQ, saved.binding.shareWX, saved.binding.sharePYQ, saved.binding.shareQQZONE)
            .forEach { it.performClick() }
        val logs = ShadowLog.getLogsForTag("ShareAction").map { it.msg.substringAfter(" shares image ") }
        assertEquals(listOf("QQ", "WEIXIN", "WEIXIN_CIRCLE", "QZONE"), logs.map { it.substringAfterLast(" to ") })
        // All four shares must name one and the same file, and its bytes must equal the newest
        // album picture.
        val file = File(logs.map { it.substringBeforeLast(" to ") }.distinct().single())
        assertEquals(album().last(), file.readBytes().contentToString())

        activity.onBackPressed()
        idle()
        assertTrue(shown is PreviewFragment)

        launch()
        val orders = openOrders()
        waitFor("orders") { orders.adapter?.itemCount == 1 }
        idle(100)
        orders.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertEquals(urls, shown!!.requireArguments().getStringArrayList("path"))
        // Opening the order's saved screen stores its three pictures again, so the album holds the
        // first three twice.
        waitFor("album") { album().size == 6 }
        assertEquals(album().take(3).toSet(), album().drop(3).toSet())
        activity.onBackPressed()
        idle()
        assertTrue(shown is OrderFragment)
    }
}
