/*
 * Carries a single non-null string as the data of a BaseBean subclass.
 */
package com.cymezo.qiman.entity

data class TransPhotoBean(var data : String) : BaseBean()
