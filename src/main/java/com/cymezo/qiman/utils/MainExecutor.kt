/*
 * Executor that posts each runnable to a Handler bound to the main looper.
 */
package com.cymezo.qiman.utils

import android.os.Handler
import android.os.Looper

class MainExecutor : ThreadExecutor(Handler(Looper.getMainLooper())) {

    override fun execute(runnable: Runnable) {
        getHandler().post(runnable)
    }
}
