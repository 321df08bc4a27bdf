package com.cymezo.qiman

import android.os.Looper
import androidx.core.os.bundleOf
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.fragment.NavHostFragment
import com.alipay.sdk.app.PayTask
import com.cymezo.qiman.fragments.BuyFragment
import com.cymezo.qiman.fragments.CameraFragment
import com.cymezo.qiman.fragments.ChooseFragment
import com.cymezo.qiman.fragments.OrderFragment
import com.cymezo.qiman.fragments.PreviewFragment
import com.cymezo.qiman.http.SPUtils
import com.cymezo.qiman.stub.ApiServer
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app from MainActivity against the API stand-in, which is started once for the whole
 * run (HttpFactory reads its address once).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Errors that reached RxJava's last handler, such as a throw in a click's subscriber: each ends the app on a device. */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun startServer() {
        ensureServer()
        RxJavaPlugins.setErrorHandler { crashes += it }
    }

    @After
    fun noCrash() = assertEquals(listOf<Throwable>(), crashes)

    /** Puts the payment stand-ins back to unpaid, for tests that set them to pay. */
    @After
    fun unpaid() {
        WXAPIFactory.standInPayErrCode = ErrCode.ERR_USER_CANCEL
        PayTask.standInResultStatus = "6001"
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Runs the main looper's tasks due within ms of fake time. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the main looper take answers from the network threads until done() holds. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        repeat(500) {
            idle(20)
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Waits out the buttons' throttle window (and the timer that closes it), so that a next tap counts. */
    fun waitOutThrottle() = Thread.sleep(Constants.THROTTLEFIRST + 150)

    /** Two taps on v, 100 ms apart, as a quick finger makes them. */
    fun doubleTap(v: View) = repeat(2) { v.performClick().also { Thread.sleep(100) } }

    val shown: Fragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)
            ?.childFragmentManager?.primaryNavigationFragment

    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    /** The id that SignInterceptor sends: this installation's user on the stand-in. */
    val user: String? get() = SPUtils.getInstance().getString("uuid")

    fun navigate(action: Int, vararg args: Pair<String, Any?>) {
        NavHostFragment.findNavController(shown!!).navigate(action, bundleOf(*args))
        idle()
    }

    /** A photo file of w x h, made with the JDK's imaging, its left half red and right half blue. */
    fun photo(w: Int = 120, h: Int = 160): File = File.createTempFile("photo", ".png").apply {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) image.setRGB(x, y, if (x < w / 2) 0xFF0000 else 0x0000FF)
        ImageIO.write(image, "png", this)
    }

    /** Launches, ticks the agreement and starts: the camera screen. */
    fun toCamera(): CameraFragment {
        launch()
        activity.findViewById<View>(R.id.linCheck).performClick()
        activity.findViewById<View>(R.id.btnStart).performClick()
        idle()
        return shown as CameraFragment
    }

    /** Home -> camera -> upload screen with file -> confirm. */
    fun upload(file: File) {
        toCamera()
        navigate(R.id.action_cameraFragment_to_uploadFragment, "path" to file.absolutePath)
        activity.findViewById<View>(R.id.linOk).performClick()
        idle()
    }

    /** Home's menu -> settings -> orders: the orders screen's list. */
    fun openOrders(): RecyclerView {
        activity.findViewById<View>(R.id.menuBtn).performClick()
        idle()
        activity.findViewById<View>(R.id.linOrder).performClick()
        idle()
        return (shown as OrderFragment).binding.recyclerView
    }

    /** Uploads a photo and waits for the preview screen with its lists. */
    fun toPreview(): PreviewFragment {
        upload(photo())
        waitFor("preview") { (shown as? PreviewFragment)?.binding?.recyclerPhoto?.adapter?.itemCount ?: 0 > 0 }
        idle(100)
        return shown as PreviewFragment
    }

    /** The preview's save: the buy screen (for the second style, made first, when twoStyles). */
    fun toBuy(twoStyles: Boolean = false): BuyFragment {
        val preview = toPreview()
        if (twoStyles) {
            preview.binding.recyclerPhoto.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            waitFor("trans_photo") { activity.model.imageResult.value!!.data[1].isDo }
        }
        preview.binding.btnSave.performClick()
        idle()
        return shown as BuyFragment
    }

    /** The buy screen's banner: the package screen. */
    fun toChoose(twoStyles: Boolean = false): ChooseFragment {
        toBuy(twoStyles).binding.banner.performClick()
        idle(100)
        return shown as ChooseFragment
    }

    /** Taps picture i of the package screen's row (the list's position row). */
    fun ChooseFragment.pick(row: Int, i: Int) {
        idle(100)
        val cells = binding.recyclerView.findViewHolderForAdapterPosition(row)!!.itemView as RecyclerView
        cells.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    companion object {
        lateinit var server: ApiServer

        fun ensureServer() {
            if (!::server.isInitialized) {
                server = ApiServer.start(0)
                System.setProperty("qiman.api.url", server.baseUrl)
            }
        }

        /** Runs block with the stand-in down, then starts it again on its port. */
        fun withServerStopped(block: () -> Unit) {
            val port = URI(server.baseUrl).port
            server.stop()
            try {
                block()
            } finally {
                server = ApiServer.start(port)
            }
        }
    }
}
