/*
 * An open RxJava Consumer whose accept ignores each item, carrying an fn string that starts unset.
 */
package com.cymezo.qiman.http

import io.reactivex.rxjava3.functions.Consumer

open class BaseConsumer<T : Any> : Consumer<T> {
    lateinit var fn: String

    @Throws(Throwable::class)
    override fun accept(t: T) {
    }

}
