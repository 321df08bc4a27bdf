/*
 * Shows toasts through App.instance, so they need no activity but need App.onCreate to have run.
 */
package com.cymezo.qiman.http

import android.widget.Toast
import com.cymezo.qiman.App

object ToastUtils {

    fun showShort(message: String) = Toast.makeText(App.instance, message, Toast.LENGTH_SHORT).show()

    fun showLong(message: String) = Toast.makeText(App.instance, message, Toast.LENGTH_LONG).show()
}
