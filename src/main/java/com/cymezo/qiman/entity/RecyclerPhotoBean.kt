/*
 * Wraps one RecyclerPhotoEntity as the data field of a BaseBean subclass.
 */
package com.cymezo.qiman.entity

data class RecyclerPhotoBean(var data : RecyclerPhotoEntity):BaseBean()
