package com.cymezo.qiman.http

import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the "uuid" header, by which the server tells installations apart (order_list sends no
 * body). The id is made on the first request and kept in SPUtils.
 */
class SignInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val sp = SPUtils.getInstance()
        // Locked, so that the first requests, sent at once, all make and send the same id.
        val uuid = synchronized(Companion) {
            sp.getString(KEY) ?: UUID.randomUUID().toString().also { sp.put(KEY, it) }
        }
        return chain.proceed(chain.request().newBuilder().header("uuid", uuid).build())
    }

    companion object {
        private const val KEY = "uuid"
    }
}
