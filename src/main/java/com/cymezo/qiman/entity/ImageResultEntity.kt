/*
 * Describes one image by style, name, URL, mark_id and backgrounds; isDo defaults to false.
 */
package com.cymezo.qiman.entity

data class ImageResultEntity(
    var style: String,
    var name: String,
    var url: String,
    var mark_id: Long,
    var isDo: Boolean = false,
    var bg: ArrayList<BackgroundResultEntity>,
)
