/*
 * Declares an empty singleton object that holds no state or functions.
 */
package com.cymezo.qiman.utils

object ImageUtils {

}
