/*
 * Drives buying through AppTest's helpers: reach the buy or package screen, tap pay, pick WeChat
 * or Alipay in the pay dialog, then check toasts, dialogs, the saved screen and the orders the
 * test server keeps for this installation. Payment outcomes are set beforehand through
 * WXAPIFactory.standInPayErrCode and PayTask.standInResultStatus, which AppTest puts back to
 * unpaid after each test. WeChat's answer is replayed by building WXPayEntryActivity from the
 * intent the app started and passing the MainActivity intent it starts back through newIntent.
 */
package com.cymezo.qiman

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.cymezo.qiman.fragments.BuyFragment
import com.cymezo.qiman.fragments.SavedFragment
import com.cymezo.qiman.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BuyTest : AppTest() {

    /** Taps pay, then payment (R.id.imageView6 WeChat, R.id.imageView7 Alipay) in the pay dialog, once or double. */
    private fun pay(pay: View, payment: Int, double: Boolean = false) {
        pay.performClick()
        val button = ShadowDialog.getLatestDialog().findViewById<View>(payment)
        // Taps 100 ms apart land inside the buttons' throttle window.
        if (double) doubleTap(button) else button.performClick()
    }

    /** Waits for the app to start an activity of class cls (other starts are dropped). */
    private fun started(cls: Class<*>): Intent {
        var intent: Intent? = null
        waitFor(cls.simpleName) {
            // Drains every start recorded so far and keeps the first of cls; the rest are
            // consumed, so a later call sees only later starts.
            intent = generateSequence { shadowOf(activity).nextStartedActivity }.find { it.component?.className == cls.name }
            intent != null
        }
        return intent!!
    }

    /** Runs the WXPayEntryActivity that the stand-in starts (its intent edited) and hands its answer back. */
    private fun weChatAnswers(edit: Intent.() -> Unit = {}) {
        Robolectric.buildActivity(WXPayEntryActivity::class.java, started(WXPayEntryActivity::class.java).apply(edit)).setup()
        // The MainActivity intent carries payStatus, which newIntent delivers to onNewIntent.
        controller.newIntent(started(MainActivity::class.java))
        idle()
    }

    /**
     * The orders the test server keeps for the uuid SignInterceptor sent; user is null before any
     * request.
     */
    private val orders get() = server.orders(user!!)

    /** The saved screen shows count pictures, the first drawn, merged for the one order paid through kind. */
    private fun assertMerged(count: Int, kind: String) {
        waitFor("merged picture") { (shown as? SavedFragment)?.binding?.image?.drawable != null }
        val saved = shown as SavedFragment
        assertEquals("$count", saved.binding.picNumber.text.toString())
        // single fails unless exactly one order is paid.
        val order = orders.single { it["paid"] == true }
        assertEquals(activity.orderId to kind, order["order_id"] to order["payment_type"])
        val urls = order["url_list"] as List<*>
        assertEquals(count, urls.size)
        val shownPicture = (saved.binding.image.drawable as BitmapDrawable).bitmap
        // One pixel ties the shown picture to the first merged url.
        assertEquals(ImageIO.read(URL(urls[0] as String)).getRGB(0, 0), shownPicture.getPixel(0, 0))
    }

    @Test
    fun unpaidWeChatAndAlipayFailWithoutAPicture() {
        val buy = toBuy()
        pay(buy.binding.btnPay, R.id.imageView6, double = true) // makes one order
        // The loading dialog, opened after the pay dialog, is now the latest one.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // standInPayErrCode still holds the user-cancel value that AppTest restores, so WeChat
        // reports unpaid.
        weChatAnswers()
        assertEquals("支付失败", toast)
        assertFalse(loading.isShowing)

        waitOutThrottle()
        // PayTask's default status "6001" makes Alipay fail as well.
        pay(buy.binding.btnPay, R.id.imageView7)
        waitFor("Alipay") { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("支付失败" to 2, toast to ShadowToast.shownToastCount())
        assertTrue(shown is BuyFragment)
        // One order per attempt, both still unpaid.
        assertEquals(listOf(false, false), orders.map { it["paid"] })
    }

    @Test
    fun aNoticeTheServerRefusesGivesNoPicture() {
        WXAPIFactory.standInPayErrCode = ErrCode.ERR_OK
        pay(toBuy().binding.btnPay, R.id.imageView6)
        // Replacing the order id that returns from WeChat makes the server refuse the notice.
        weChatAnswers { putExtra("_wxapi_payresp_extdata", "QM0") }
        assertEquals("订单验证失败！", toast)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shown is BuyFragment)
        assertEquals(listOf(false), orders.map { it["paid"] })
    }

    @Test
    fun aMergeTheServerRefusesIsReported() {
        launch()
        // A merge for "QM0" with empty fields, which the server answers with a failure.
        activity.model.imageMerge("QM0", listOf(mapOf("bg" to "", "url" to "")))
        waitFor("merge answer") { toast == "图片生成失败！" }
    }

    @Test
    fun buyingOneByAlipayShowsTheSinglePriceAndMergesThePicture() {
        PayTask.standInResultStatus = "9000"
        val buy = toBuy()
        // The buy screen shows the single price for one picture.
        assertEquals("6.6", buy.binding.tvPrice.text.toString())
        pay(buy.binding.btnPay, R.id.imageView7)
        assertMerged(1, "alipay")
    }

    @Test
    fun weChatsAnswerComesBackThroughWXPayEntryActivity() {
        WXAPIFactory.standInPayErrCode = ErrCode.ERR_OK
        pay(toBuy().binding.btnPay, R.id.imageView6)
        weChatAnswers()
        assertMerged(1, "wechat")
    }

    @Test
    fun theBannerOpensThePackageWhosePicksAreMergedOncePaid() {
        PayTask.standInResultStatus = "9000"
        val choose = toChoose(twoStyles = true)
        val styles = activity.model.imageResult.value!!.data
        val rows = choose.binding.recyclerView
        // Two styles, each as a name row at an even position followed by a row of its backgrounds.
        assertEquals(4, rows.adapter!!.itemCount)
        listOf(0, 1).forEach {
            assertEquals(styles[it].name, (rows.findViewHolderForAdapterPosition(2 * it)!!.itemView as TextView).text)
            val cells = rows.findViewHolderForAdapterPosition(2 * it + 1)!!.itemView as RecyclerView
            assertEquals(styles[it].bg.size, cells.adapter!!.itemCount)
        }
        assertEquals("0/3张", choose.binding.tvCount.text.toString())
        assertEquals("16.8", choose.binding.tvPrice.text.toString())
        // One from the first style and two from the second make the package's three.
        choose.pick(1, 0)
        choose.pick(3, 0)
        choose.pick(3, 1)
        pay(choose.binding.appCompatButton, R.id.imageView7)
        assertMerged(3, "alipay")
    }

    @Test
    fun thePackageTakesNeitherMoreNorFewerThanItsCount() {
        val choose = toChoose(twoStyles = true)
        choose.pick(1, 0)
        choose.pick(1, 1)
        assertEquals("2/3张", choose.binding.tvCount.text.toString())
        // With two of three picked, the tap only toasts and leaves no dialog showing.
        choose.binding.appCompatButton.performClick()
        assertEquals("必须选择3张照片哦！", toast)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        choose.pick(1, 2)
        // A fourth pick is refused and the count stays at three.
        choose.pick(3, 0)
        assertEquals("最多选择3张图片", toast)
        assertEquals("3/3张", choose.binding.tvCount.text.toString())
    }
}
