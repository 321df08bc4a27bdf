/*
 * Share callback: shareSuccess receives a URL string, shareError takes no arguments.
 */
package com.cymezo.qiman.imp

interface UShareInterface {
    fun shareSuccess(url: String)
    fun shareError()
}
