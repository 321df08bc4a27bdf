package com.cymezo.qiman

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App

        /**
         * True until the preview screen first opens in this process.
         */
        var isFirstStart = true
    }
}
