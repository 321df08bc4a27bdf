/*
 * Stand-alone extension helpers: a bitmap resize driven by width, a hook for window-inset
 * callbacks, a flip animation for image buttons, and a main-thread Executor chosen by API level.
 * The helpers share no state. The only link to other code is the fallback to MainExecutor on
 * releases before Android P.
 */
package com.cymezo.qiman.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.widget.ImageButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import kotlin.math.roundToInt

// Scales to the given width, keeping the aspect ratio; the height argument is not used.
fun Bitmap.convertSize(width: Int, height: Int, isRecycle: Boolean = false): Bitmap {
    // Height keeps the aspect ratio: a 400x300 source scaled to width 200 gets height 300*200/400
    // = 150.
    val bitmap = Bitmap.createScaledBitmap(
        this,
        width,
        (this.height * width * 1.0f / this.width).roundToInt(),
        false
    )
    // Recycling happens only after the scaled copy exists, so the source is still readable while
    // scaling.
    if (isRecycle) {
        recycle()
    }
    return bitmap
}

fun View.onWindowInsets(action: (View, windowInsets: WindowInsetsCompat) -> Unit) {
    // Requests a fresh inset dispatch so the listener also runs when insets were already applied.
    ViewCompat.requestApplyInsets(this)
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        action.invoke(view, insets)
        // Returning the insets unconsumed lets child views still receive them.
        insets
    }
}

fun ImageButton.toggleButton(flag: Boolean, rotationAngle: Float, action: (Boolean) -> Unit) {
    if (flag) {
        // If the button already sits at zero, jump to the angle first so the flip back is visible.
        if (this.rotationY == 0f) {
            this.rotationY = rotationAngle;
        }
        this.animate().rotationY(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                     // The callback gets the opposite of flag, which is the state after this
                     // animation.
                     action(!flag)
                }
            })
            .setDuration(200)
        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
        }
    } else {
        if (this.rotationY == rotationAngle) {
            this.rotationY = 0f;
        }
        this.animate().rotationY(rotationAngle)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    action(!flag)
                }
            })
            .setDuration(200)
        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
        }
    }
}

fun Context.mainExecutor(): Executor {
    // Context.getMainExecutor exists only from API 28, so earlier releases use the Handler-based
    // fallback.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        this.mainExecutor
    } else {
        MainExecutor()
    }
}
