package com.cymezo.qiman.entity

/**
 * One merged picture: result is its image url.
 */
data class MergeResultEntity(var result: String)
