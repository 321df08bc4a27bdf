/*
 * Holds one Retrofit instance built over an OkHttpClient that signs and logs each request. The
 * client uses one timeout for connect, read and write, and retries on connection failure. Gson
 * parses the replies, which arrive as RxJava 3 Observables. getInstance hands out the shared
 * provider, create makes services from it, and setOutTime rebuilds the Retrofit in place.
 */
package com.cymezo.qiman.http

import com.cymezo.qiman.Constants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HttpProvider {

    /**
     * Assigned only by initConfig, which the init block calls, so it is set before create can run.
     */
    private lateinit var retrofit: Retrofit
    // The system property "qiman.api.url" points the app at another server, such as the stand-in.
    private var http: String = System.getProperty("qiman.api.url") ?: Constants.HTTP_POST_URL

    //当前连接超时时间
    var time = 90 * 1000L

    companion object {
        @Volatile
        private var INSTANCE: HttpProvider? = null

        /**
         * Double-checked locking: the volatile field is read without a lock first, then read again
         * inside synchronized, so two threads racing on first use still build only one provider.
         */
        fun getInstance(): HttpProvider {
            var instance = INSTANCE

            if (instance == null) {
                synchronized(this) {
                    instance = INSTANCE
                    if (instance == null) {
                        instance = HttpProvider()
                        INSTANCE = instance
                    }
                }

            }
            return instance!!
        }
    }

    private fun initConfig() {
        retrofit = Retrofit.Builder()
            .baseUrl(http)
            .client(okHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    /**
     * This block must stay below the http and time declarations. Initializers run in source order,
     * so moving it up would build the client before those values are set.
     */
    init {
        initConfig()
    }

    private fun okHttpClient() =
        OkHttpClient().newBuilder()
            .addInterceptor(SignInterceptor())
            .addInterceptor(LoggingInterceptor())
            .connectTimeout(time, TimeUnit.MILLISECONDS)
            .readTimeout(time, TimeUnit.MILLISECONDS)
            .writeTimeout(time, TimeUnit.MILLISECONDS)
            .run {
                retryOnConnectionFailure(true)
                build()
            }


    /**
     * 设置网络连接超时时间
     */
    fun setOutTime(time: Long): HttpProvider {
        // Rebuilds the client, so services created after this call use the new timeout; services
        // created before keep the old one.
        this.time = time
        initConfig()
        return this
    }

    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

}
