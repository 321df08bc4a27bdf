/*
 * Holds a non-null, mutable url and name string pair.
 */
package com.cymezo.qiman.entity

data class RecyclerPhotoEntity(var url : String, var name : String)
