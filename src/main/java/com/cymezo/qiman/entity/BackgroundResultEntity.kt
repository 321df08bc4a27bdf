/*
 * Pairs a numeric id with a background URL string, both mutable.
 */
package com.cymezo.qiman.entity

data class BackgroundResultEntity(
    var id: Int,
    var bgurl: String
)
