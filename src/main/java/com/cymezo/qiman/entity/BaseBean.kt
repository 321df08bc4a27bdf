package com.cymezo.qiman.entity

/**
 * Fields every API answer carries beside its data: code is 200 on success, message tells why not.
 */
open class BaseBean {
    var code: Int? = null
    var message: String? = null
}
