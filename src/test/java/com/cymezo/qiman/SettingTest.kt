/*
 * Robolectric test of the settings screen, opened from the menu button. It checks the version text
 * and the nickname from the price response, that two rows fold open and closed with a rotating
 * arrow, that three rows open web pages with the expected URLs, and that the order row opens the
 * order list.
 */
package com.cymezo.qiman

import android.view.View
import com.cymezo.qiman.fragments.OrderFragment
import com.cymezo.qiman.fragments.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingTest : AppTest() {

    @Test
    fun settingsShowVersionAndNicknameFoldTheirRowsAndOpenPagesAndOrders() {
        launch()
        activity.findViewById<View>(R.id.menuBtn).performClick()
        idle()
        val b = (shown as SettingFragment).binding
        waitFor("price") { activity.model.priceResult.value != null }
        assertEquals("1.0.0", b.buildTv.text.toString())
        assertEquals(activity.model.priceResult.value!!["nickname"], b.tvUid.text.toString())
        // The nickname shown must match the one in the price response and start with 用户.
        assertTrue(b.tvUid.text.startsWith("用户"))

        // Waits out the click throttle after each tap, so back-to-back taps on one row all count.
        fun tap(v: View) = v.performClick().also { waitOutThrottle() }
        for ((row, fold, arrow) in listOf(Triple(b.linOus, b.ous, b.imgOus), Triple(b.linId, b.uuid, b.imgUid))) {
            tap(row)
            // An open row shows its fold and turns its arrow to 90 degrees; a second tap hides the
            // fold and sets the arrow back to 0.
            assertEquals(View.VISIBLE to 90f, fold.visibility to arrow.rotation)
            tap(row)
            assertEquals(View.GONE to 0f, fold.visibility to arrow.rotation)
        }

        // Each row starts an activity whose "url" extra names its page, in the order feedback,
        // agreement, privacy.
        val urls = listOf(b.linFeedback, b.xy, b.ys).map {
            tap(it)
            shadowOf(activity).nextStartedActivity.getStringExtra("url")
        }
        assertEquals(listOf(Constants.FEEDBACK, Constants.AGREEMENT, Constants.PRAVICY), urls)

        b.linOrder.performClick()
        idle()
        assertTrue(shown is OrderFragment)
    }
}
