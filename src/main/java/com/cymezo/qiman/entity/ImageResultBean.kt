/*
 * Extends BaseBean, holding a mutable list of ImageResultEntity items as data.
 */
package com.cymezo.qiman.entity

data class ImageResultBean(var data: ArrayList<ImageResultEntity>) :
    BaseBean()
