package com.cymezo.qiman.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each call: its method and url, then the answer's status and how long it took.
 */
class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val response = chain.proceed(request)
        Log.d(TAG, "<-- ${response.code} ${request.url} (${(System.nanoTime() - start) / 1_000_000} ms)")
        return response
    }

    companion object {
        private const val TAG = "http"
    }
}
