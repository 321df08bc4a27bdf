package com.cymezo.qiman

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.cymezo.qiman.entity.OrderBean
import com.cymezo.qiman.entity.OrderEntity
import com.cymezo.qiman.fragments.BuyFragment
import com.cymezo.qiman.fragments.OrderFragment
import com.cymezo.qiman.fragments.SavedFragment
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderTest : AppTest() {

    /**
     * Fails with a null error if that position has not been laid out yet.
     */
    private fun card(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun ordersShowEachPaidOrderAndOpenItsPictures() {
        launch()
        waitFor("user") { user != null }
        PayTask.standInResultStatus = "9000"
        activity.createOrder(BuyFragment.ORDER_TYPE_ALIPAY, "1.0")
        waitFor("paid") { server.orders(user!!).any { it["paid"] == true } }
        val files = (1..3).map { "${server.baseUrl}files/bg$it.png" }
        // Two merge pairs: bg1 as background with bg2, and bg1 with bg3.
        activity.model.imageMerge(activity.orderId, listOf(files[0] to files[1], files[0] to files[2]).map { mapOf("bg" to it.first, "url" to it.second) })
        val order = { server.orders(user!!)[0] }
        waitFor("merge") { (order()["url_list"] as List<*>).size == 2 }

        val list = openOrders()
        waitFor("order_list") { list.adapter?.itemCount == 1 }
        idle(100)
        // Keeps the "yyyy-MM-dd" prefix of the server time.
        val day = LocalDate.parse((order()["time"] as String).take(10))
        val c = card(list, 0)
        // The card date has no zero padding, for example 2026.12.3 rather than 2026.12.03.
        assertEquals("${day.year}.${day.monthValue}.${day.dayOfMonth}", c.text(R.id.date))
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday). Sunday gives index 6 into the
        // string, which is 日.
        assertEquals("星期" + "一二三四五六日"[day.dayOfWeek.value - 1], c.text(R.id.time))
        assertEquals("已支付￥6.6", c.text(R.id.pay))
        assertEquals(2, c.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        // Round one taps the whole card; round two taps the second picture inside it. Both must
        // open the saved screen with the full url_list.
        for (picture in listOf(false, true)) {
            // Looks the card up again each round, since the list is shown anew after returning
            // from the saved screen.
            val shownCard = card((shown as OrderFragment).binding.recyclerView, 0)
            (if (picture) card(shownCard.findViewById(R.id.recyclerView), 1) else shownCard).performClick()
            idle()
            assertEquals(order()["url_list"], (shown as SavedFragment).requireArguments().getStringArrayList("path"))
            activity.onBackPressed()
            idle(100)
            assertTrue(shown is OrderFragment)
        }
    }

    @Test
    fun noPaidOrderGivesAnEmptyListAndCardsNameTheirWeekday() {
        launch()
        val list = openOrders()
        waitFor("order_list") { activity.model.orderBean.value != null }
        idle(100)
        assertEquals(0, list.adapter!!.itemCount)

        // Price "6.6", with the time as the last argument. The other fields do not matter to the
        // date and weekday text.
        fun at(time: String) = OrderEntity("6.6", "", "", "", "", "", arrayListOf(), time)
        activity.model.orderBean.value = OrderBean(arrayListOf(at("2026-12-13 10:00:00"), at("2026-12-16 10:00:00")))
        idle(100)
        val cards = (0..1).map { card(list, it).let { c -> c.text(R.id.date) + " " + c.text(R.id.time) } }
        // 2026-12-13 falls on a Sunday and 2026-12-16 on a Wednesday.
        assertEquals(listOf("2026.12.13 星期日", "2026.12.16 星期三"), cards)
    }
}
