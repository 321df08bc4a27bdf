/*
 * Holds one order record; every field is a String except url_list, a string list.
 */
package com.cymezo.qiman.entity

data class OrderEntity(
    var fee: String,
    var order_id: String,
    var other_order_id: String,
    var payment_type: String,
    var subject: String,
    var user_id: String,
    var url_list: ArrayList<String>,
    var time: String
)
