/*
 * Compile-time constants for the app: page addresses, the API base address, the JSON media type,
 * an app id, a throttle value and a logo image address.
 */
package com.cymezo.qiman

object Constants {
    const val AGREEMENT = "https://site.example/useragreement.html"
    const val HTTP_POST_URL = "https://api.site.example/"
    /**
     * MainViewModel parses this with toMediaTypeOrNull for every JSON request body it builds.
     */
    const val JSONTYPE = "application/json; charset=utf-8"
    const val APP_ID =  "WECHAT_APP_ID_PLACEHOLDER"
    const val PRAVICY = "https://site.example/pravicy.html"
    const val FEEDBACK = "https://support.qq.com/product/345703"
    const val DOWNLOAD_PAGE = "https://site.example/qimanapp/download/download.html"
    const val THROTTLEFIRST = 350L
    const val photo_url = "https://static.cdn.example/app/qiman/img/logo.png"
}
