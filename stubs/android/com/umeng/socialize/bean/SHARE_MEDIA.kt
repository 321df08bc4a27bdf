// Stand-in for Umeng's share SDK (platforms), an outside service not rebuilt here.
package com.umeng.socialize.bean

enum class SHARE_MEDIA { QQ, WEIXIN, WEIXIN_CIRCLE, QZONE }
