/*
 * Carries a success flag and an optional message that defaults to null.
 */
package com.cymezo.qiman.entity

data class BaseMessage(
    var success: Boolean,
    var msg: String? = null
)
