package com.cymezo.qiman

import android.os.Looper
import androidx.fragment.app.Fragment
import com.cymezo.qiman.stub.ApiServer
import java.time.Duration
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

    @Before
    fun startServer() {
        server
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
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    val shown: Fragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)
            ?.childFragmentManager?.primaryNavigationFragment

    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    companion object {
        val server: ApiServer by lazy {
            ApiServer.start(0).also { System.setProperty("qiman.api.url", it.baseUrl) }
        }
    }
}
