/*
 * Executor that forwards every runnable to the Handler given at construction, so tasks run later
 * on that handler's thread; subclasses reach it through getHandler.
 */
package com.cymezo.qiman.utils

import android.os.Handler
import java.util.concurrent.Executor

open class ThreadExecutor : Executor {
    private val handler: Handler

    constructor(handler: Handler) {
        this.handler = handler
    }

    protected fun getHandler(): Handler {
        return handler
    }

    override fun execute(runnable: Runnable) {
        handler.post(runnable)
    }
}
