// Stand-in for Umeng's share SDK (share contents), an outside service not rebuilt here: each only
// holds what it would share.
package com.umeng.socialize.media

import android.content.Context
import java.io.File

class UMImage private constructor(private val source: String) {
    constructor(context: Context, file: File) : this(file.absolutePath)
    constructor(context: Context, url: String) : this(url)

    override fun toString() = "image $source"
}

class UMWeb(private val url: String) {
    private var thumb: UMImage? = null

    fun setThumb(thumb: UMImage) {
        this.thumb = thumb
    }

    override fun toString() = "web page $url ($thumb)"
}
