/*
 * Robolectric tests for the home screen. They cover the price fetched into the model's priceResult
 * on launch, and the agreement row whose state persists in SPUtils under "isCheck". They also
 * check that the analytics SDK starts only once, that the start button is gated on the agreement,
 * and that the agreement and privacy links open WebViewActivity. The last test covers the double
 * back press that exits the app. exitStatusOf intercepts that exit with a temporary
 * SecurityManager, so the test JVM keeps running and the exit status can be read.
 */
package com.cymezo.qiman

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.webkit.WebView
import com.cymezo.qiman.fragments.CameraFragment
import com.cymezo.qiman.fragments.MainFragment
import com.cymezo.qiman.http.SPUtils
import com.cymezo.qiman.view.WebViewActivity
import com.umeng.commonsdk.UMConfigure
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class HomeTest : AppTest() {
    private val home get() = shown as MainFragment

    @Test
    fun startShowsTheHomeScreenAndFetchesThePrice() {
        launch()
        assertEquals("我已阅读并同意《用户协议》和《隐私政策》", home.binding.tvTip.text.toString())
        waitFor("price") { activity.model.priceResult.value != null }
        // The "single" entry of the price map holds a nested map whose "price" must be 6.6.
        assertEquals(6.6, (activity.model.priceResult.value!!["single"] as Map<*, *>)["price"])
    }

    @Test
    fun agreementRowTogglesKeepsItsStateAndStartsAnalyticsOnce() {
        // Cleared first so the log count below shows whether this launch started analytics.
        UMConfigure.isInit = false
        launch()
        // Three taps from unchecked end checked, yet only one UMConfigure entry is expected, so
        // initialisation happens once however often the box is toggled.
        repeat(3) { home.binding.linCheck.performClick() }
        assertTrue(home.binding.check.isChecked)
        assertTrue(SPUtils.getInstance().getBoolean("isCheck"))
        assertEquals(1, ShadowLog.getLogsForTag("UMConfigure").size)

        // Destroys the activity so the next launch must read the stored "isCheck" value to restore
        // the tick.
        controller.pause().stop().destroy()
        UMConfigure.isInit = false
        launch()
        assertTrue(home.binding.check.isChecked)
        // With consent already stored, analytics starts on a delay: not yet started after 3900 ms,
        // started by 4100 ms.
        idle(3900)
        assertFalse(UMConfigure.isInit)
        idle(200)
        assertTrue(UMConfigure.isInit)
    }

    @Test
    fun startButtonOpensTheCameraOnlyOnceAgreed() {
        launch()
        home.binding.btnStart.performClick()
        // Without the agreement, the tap only toasts and navigation does not happen.
        assertEquals("请先阅读并同意用户协议！", toast)
        assertTrue(shown is MainFragment)

        home.binding.linCheck.performClick()
        waitOutThrottle()
        doubleTap(home.binding.btnStart) // navigates once
        idle()
        assertTrue(shown is CameraFragment)
    }

    @Test
    fun agreementAndPrivacyLinksOpenTheirPages() {
        launch()
        val tip = home.binding.tvTip
        // The spans come back in text order, agreement then privacy, which the expected URL list
        // relies on.
        val links = (tip.text as Spanned).getSpans(0, tip.text.length, ClickableSpan::class.java)
        val opened = links.map {
            it.onClick(tip)
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(Constants.AGREEMENT, Constants.PRAVICY), opened.map { it.getStringExtra("url") })

        // Starts the page with the intent the first link produced, then reads the URL its WebView
        // loaded.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, opened[0]).setup().get()
        val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(Constants.AGREEMENT, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backTwiceWithinTwoSecondsEndsTheApp() {
        launch()
        activity.onBackPressed()
        assertEquals("再按一次退出", toast)
        // Sleeps 2100 ms so the earlier press is outside the two-second window. The next press
        // only re-arms and returns no exit; the one after it exits with status 0.
        Thread.sleep(2100) // the screen counts real time
        assertNull(exitStatusOf { activity.onBackPressed() })
        assertEquals(0, exitStatusOf { activity.onBackPressed() })
    }

    /**
     * Carries the status out of checkExit as an exception, so the exit never completes.
     */
    private class Exit(val status: Int) : SecurityException()

    /** Runs block, stopping and returning the status of an exit that it asks for. */
    private fun exitStatusOf(block: () -> Unit): Int? {
        /**
         * Permits every other permission check, so only exiting is blocked.
         */
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        try {
            block()
        } catch (e: Exit) {
            return e.status
        } finally {
            // Always removes the manager, even when an exit was caught, so later code and tests
            // can run normally.
            System.setSecurityManager(null)
        }
        /**
         * Null means block returned without asking to exit.
         */
        return null
    }
}
