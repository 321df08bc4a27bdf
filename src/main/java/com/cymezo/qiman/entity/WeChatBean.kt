/*
 * Pairs an order_id string with a WeChatOrder, even though that field is named
 * wechatpay_order_string.
 */
package com.cymezo.qiman.entity

data class WeChatBean(var order_id : String,var wechatpay_order_string : WeChatOrder)
