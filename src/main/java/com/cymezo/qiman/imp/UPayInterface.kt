/*
 * Callback through which a payment flow reports a boolean success result.
 */
package com.cymezo.qiman.imp

interface UPayInterface {
    fun payResult(success:Boolean)
}
