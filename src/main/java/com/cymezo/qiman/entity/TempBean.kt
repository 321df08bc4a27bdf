/*
 * Wraps a string-keyed map with nullable values as a BaseBean's data.
 */
package com.cymezo.qiman.entity

data class TempBean(var data : Map<String, Any?> ) : BaseBean()
