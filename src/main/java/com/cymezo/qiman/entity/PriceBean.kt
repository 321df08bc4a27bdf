/*
 * Extends BaseBean with data as a String-keyed map of untyped values.
 */
package com.cymezo.qiman.entity

data class PriceBean(var data: Map<String, Any>) :
    BaseBean()
