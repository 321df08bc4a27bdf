/*
 * Extends BaseBean, holding a mutable list of OrderEntity records as data.
 */
package com.cymezo.qiman.entity

data class OrderBean(var data: ArrayList<OrderEntity>) :
    BaseBean()
