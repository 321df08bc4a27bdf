/*
 * Wraps a WeChatBean as BaseBean data, which in turn nests a WeChatOrder.
 */
package com.cymezo.qiman.entity

data class WeChatBack(var data : WeChatBean): BaseBean()
