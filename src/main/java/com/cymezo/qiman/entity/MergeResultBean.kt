/*
 * Extends BaseBean, holding a mutable list of MergeResultEntity items as data.
 */
package com.cymezo.qiman.entity

data class MergeResultBean(var data: ArrayList<MergeResultEntity>) :
    BaseBean()
