/*
 * Pairs an image URL with a background URL, both held as mutable strings.
 */
package com.cymezo.qiman.entity

data class RecyclerChooseEntity(
    var url: String,
    var bgurl: String
)
