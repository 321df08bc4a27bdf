/*
 * Holds seven non-null, mutable strings, and data-class equality compares all of them.
 */
package com.cymezo.qiman.entity

data class WeChatOrder(var appId : String, var nonceStr : String, var package_value : String, var partnerid : String, var prepayid : String, var sign : String, var timeStamp : String)
