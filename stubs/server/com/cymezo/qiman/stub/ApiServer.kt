// Stand-in for the app's API server (Constants.HTTP_POST_URL), which can't be had here: it answers the
// same paths and JSON shapes as HttpService and the entity classes, keeps each user's state (keyed by the
// "uuid" header) in memory, makes styles, backgrounds and merged pictures with plain Java2D (no cartoon
// model: a style is a filtered, cut-out copy of the photo, the ellipse inscribed in it standing for the
// person, transparent outside it), and serves the images it made at <baseUrl>files/<name>.
package com.cymezo.qiman.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ApiServer private constructor(port: Int) {

    private class ApiError(val code: Int, msg: String) : Exception(msg)
    private class Upload(val image: BufferedImage, val photoUrl: String) {
        val made = ConcurrentHashMap<String, String>() // style -> url
    }
    private class Order(val id: String, val user: String, val fee: String, val subject: String) {
        var paid = false; var paymentType = ""; var otherId = ""; var time = ""
        val urls = ArrayList<String>()
        fun view(): Map<String, Any?> = linkedMapOf(
            "fee" to fee, "order_id" to id, "other_order_id" to otherId, "payment_type" to paymentType,
            "subject" to subject, "user_id" to user, "url_list" to ArrayList(urls), "time" to time
        )
    }
    private class User {
        var newUser = true
        val uploads = HashMap<Long, Upload>()
        val orders = LinkedHashMap<String, Order>()
    }
    private class Price(val id: Int, val name: String, val price: Double, val unit: Int)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any() // guards users and events
    private val users = HashMap<String, User>()
    private val events = ArrayList<Map<String, Any?>>()
    private val files = ConcurrentHashMap<String, ByteArray>() // name -> PNG bytes
    private val seq = AtomicLong(1)
    private val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "api-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    /** The app's Retrofit base URL, e.g. "http://127.0.0.1:8080/". */
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    private val bgs: List<Map<String, Any>> = listOf(
        Color(0xFFD1DC) to Color(0xFF7A9C), Color(0xB8E1FF) to Color(0x3A7BD5), Color(0xFFF3B0) to Color(0xF7A440),
        Color(0xC9F2C7) to Color(0x3FA34D), Color(0x8E7CC3) to Color(0x8E7CC3)
    ).mapIndexed { i, (top, bottom) ->
        val img = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, top, 0f, 800f, bottom)
        g.fillRect(0, 0, 600, 800)
        g.color = Color(255, 255, 255, 70)
        for (k in 0..2) g.fillOval(40 + k * 190, 60 + (k % 2) * 90, 140, 140)
        g.dispose()
        mapOf("id" to i + 1, "bgurl" to store("bg${i + 1}.png", img))
    }

    init {
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
    }

    /** Every recorded buried_point event: its JSON body plus "user". */
    val buriedPoints: List<Map<String, Any?>> get() = synchronized(lock) { events.toList() }

    /** All orders of [user], paid or not, in the order_list shape plus "paid". */
    fun orders(user: String): List<Map<String, Any?>> = synchronized(lock) {
        users[user]?.orders?.values?.map { it.view() + ("paid" to it.paid) } ?: emptyList()
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (path.startsWith("files/")) return serveFile(ex, path.removePrefix("files/"))
            val data = try {
                val user = ex.requestHeaders.getFirst("uuid")?.trim().orEmpty()
                if (user.isEmpty()) throw ApiError(401, "缺少用户标识（uuid），请重新打开应用")
                if (ex.requestMethod != "POST") throw ApiError(405, "请使用 POST 请求")
                route(path.trimEnd('/'), user, ex.requestBody.readAllBytes(), ex.requestHeaders.getFirst("Content-Type"))
            } catch (e: ApiError) {
                return reply(ex, e.code, e.message, null)
            }
            reply(ex, 200, "成功", data)
        } catch (e: Exception) {
            runCatching { reply(ex, 500, "服务器内部错误：$e", null) }
        } finally {
            ex.close()
        }
    }

    private fun reply(ex: HttpExchange, code: Int, message: String?, data: Any?) {
        val bytes = gson.toJson(linkedMapOf("code" to code, "message" to (message ?: ""), "data" to data)).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun serveFile(ex: HttpExchange, name: String) {
        val bytes = files[name] ?: return ex.sendResponseHeaders(404, -1)
        ex.responseHeaders.set("Content-Type", "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, user: String, body: ByteArray, contentType: String?): Any? {
        if (path == "qiman") return upload(user, body, contentType)
        val j = json(body)
        return when (path) {
            "qiman/trans_photo" -> transPhoto(user, j)
            "qiman/merge_bg" -> mergeBg(user, j)
            "qiman/price" -> price(user)
            "qiman/create_order" -> createOrder(user, j)
            "qiman/alipay_notice" -> notice(user, j, "alipay")
            "qiman/wechatpay_notice" -> notice(user, j, "wechat")
            "qiman/share" -> share(user, j)
            "qiman/order_list" -> orderList(user)
            "qiman/buried_point" -> buriedPoint(user, j)
            else -> throw ApiError(404, "接口不存在：/$path")
        }
    }

    private fun json(body: ByteArray): JsonObject {
        val text = String(body, Charsets.UTF_8)
        if (text.isBlank()) return JsonObject()
        val e = try { JsonParser.parseString(text) } catch (e: Exception) { null }
        return e?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError(400, "请求内容不是 JSON 对象")
    }

    private fun str(j: JsonObject, key: String): String? =
        j.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** Numbers may arrive as 1, 1.0, "1" or "1.0". */
    private fun num(j: JsonObject, key: String): Double? =
        str(j, key)?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }

    private fun userOf(id: String): User = users.getOrPut(id) { User() } // lock held

    private fun upload(user: String, body: ByteArray, contentType: String?): Any {
        val boundary = contentType?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
            ?: throw ApiError(400, "请以 multipart/form-data 方式上传图片")
        val bytes = multipartPart(body, boundary, "file") ?: throw ApiError(400, "缺少图片文件（file）")
        val src = readImage(bytes) ?: throw ApiError(400, "图片无法识别，请换一张照片")
        val s = min(1.0, 800.0 / max(src.width, src.height))
        val photo = scaled(src, max(1, (src.width * s).roundToInt()), max(1, (src.height * s).roundToInt()))
        val mark = seq.getAndIncrement()
        val up = Upload(photo, store("p$mark.png", photo))
        val first = STYLES[0].first
        up.made[first] = store("s${mark}_$first.png", stylize(photo, first))
        synchronized(lock) { userOf(user).uploads[mark] = up }
        return STYLES.map { (style, name) ->
            mapOf("style" to style, "name" to name, "url" to (up.made[style] ?: up.photoUrl), "mark_id" to mark, "bg" to bgs)
        }
    }

    private fun transPhoto(user: String, j: JsonObject): String {
        val mark = num(j, "mark_id")?.toLong() ?: throw ApiError(400, "缺少 mark_id")
        val style = str(j, "style") ?: throw ApiError(400, "缺少 style")
        val up = synchronized(lock) { userOf(user).uploads[mark] } ?: throw ApiError(404, "照片不存在")
        if (STYLES.none { it.first == style }) throw ApiError(404, "风格不存在：$style")
        return up.made.computeIfAbsent(style) { store("s${mark}_$style.png", stylize(up.image, style)) }
    }

    private fun mergeBg(user: String, j: JsonObject): Any {
        val order = synchronized(lock) { userOf(user).orders[str(j, "order_id").orEmpty()] }
            ?: throw ApiError(404, "订单不存在")
        if (!synchronized(lock) { order.paid }) throw ApiError(402, "订单未支付")
        val list = j.get("file")?.takeIf { it.isJsonArray }?.asJsonArray
        if (list == null || list.size() == 0) throw ApiError(400, "缺少要合成的图片（file）")
        val results = list.map { e ->
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError(400, "file 格式错误")
            merge(str(o, "bg"), str(o, "url"))
        }
        synchronized(lock) { order.urls += results }
        return results.map { mapOf("result" to it) }
    }

    private fun price(user: String): Any {
        val newUser = synchronized(lock) { userOf(user).newUser }
        return linkedMapOf(
            "new_user" to newUser,
            "nickname" to "用户" + user.filter { it.isLetterOrDigit() }.take(6),
            "single" to mapOf("id" to SINGLE.id, "price" to SINGLE.price),
            "package" to mapOf("id" to PACKAGE.id, "price" to PACKAGE.price, "unit" to PACKAGE.unit)
        )
    }

    private fun createOrder(user: String, j: JsonObject): Any {
        val id = num(j, "id")?.toInt()
        val price = listOf(SINGLE, PACKAGE).find { it.id == id } ?: throw ApiError(404, "商品不存在")
        val type = num(j, "payment_type")?.toInt()
        if (type != WECHAT && type != ALIPAY) throw ApiError(400, "不支持的支付方式")
        val orderId = "QM" + LocalDateTime.now().format(STAMP) + seq.getAndIncrement()
        val order = Order(orderId, user, price.price.toString(), price.name)
        synchronized(lock) { userOf(user).orders[orderId] = order }
        if (type == WECHAT) {
            val f = sortedMapOf(
                "appId" to "wxstub", "nonceStr" to UUID.randomUUID().toString().take(8), "package_value" to "Sign=WXPay",
                "partnerid" to "1900000109", "prepayid" to "wx$orderId", "timeStamp" to "${System.currentTimeMillis() / 1000}"
            )
            f["sign"] = sha256(f.entries.joinToString("&") { "${it.key}=${it.value}" })
            return mapOf("order_id" to orderId, "wechatpay_order_string" to f)
        }
        val unsigned = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=$orderId&total_amount=${order.fee}" +
            "&subject=${enc(order.subject)}&timestamp=${enc(now())}"
        return mapOf("order_id" to orderId, "alipay_order_string" to "$unsigned&sign=${sha256(unsigned)}")
    }

    private fun notice(user: String, j: JsonObject, kind: String): Any {
        val id = str(j, "order_id").orEmpty()
        synchronized(lock) {
            val o = userOf(user).orders[id] ?: throw ApiError(404, "订单不存在")
            if (!o.paid) {
                o.paid = true
                o.paymentType = kind
                o.time = now()
                o.otherId = (if (kind == "wechat") "4200" else "2088") + LocalDateTime.now().format(STAMP) + seq.getAndIncrement()
            }
        }
        return mapOf("order_id" to id)
    }

    private fun share(user: String, j: JsonObject): Any {
        val result = merge(str(j, "bg"), str(j, "url"))
        synchronized(lock) { userOf(user).newUser = false }
        return mapOf("result" to result)
    }

    private fun orderList(user: String): Any = synchronized(lock) {
        userOf(user).orders.values.filter { it.paid }.sortedByDescending { it.time }.map { it.view() }
    }

    private fun buriedPoint(user: String, j: JsonObject): Any? {
        @Suppress("UNCHECKED_CAST")
        val event = LinkedHashMap(gson.fromJson(j, Map::class.java) as Map<String, Any?>)
        event["user"] = user
        synchronized(lock) { events += event }
        return null
    }

    /** Draws the cut-out portrait over the background (600x800, portrait in the lower middle); answers the result's url. */
    private fun merge(bgUrl: String?, url: String?): String {
        val bg = load(bgUrl, "背景")
        val pic = load(url, "头像")
        val out = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(bg, 0, 0, 600, 800, null)
        val s = min(440.0 / pic.width, 520.0 / pic.height)
        val w = max(1, (pic.width * s).roundToInt())
        val h = max(1, (pic.height * s).roundToInt())
        val x = (600 - w) / 2
        val y = 800 - h - 50
        g.drawImage(pic, x, y, w, h, null)
        g.dispose()
        return store("m${seq.getAndIncrement()}.png", out)
    }

    /** Maps a url this server handed out back to its image, by file name. */
    private fun load(url: String?, what: String): BufferedImage {
        val name = url.orEmpty().substringAfterLast("/files/", "").substringBefore('?')
        val bytes = files[name] ?: throw ApiError(404, "${what}图片不存在：${url.orEmpty()}")
        return readImage(bytes) ?: throw ApiError(400, "${what}图片无法读取")
    }

    private fun store(name: String, img: BufferedImage): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        files[name] = out.toByteArray()
        return baseUrl + "files/" + name
    }

    private fun readImage(bytes: ByteArray): BufferedImage? =
        try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null }

    private fun scaled(src: BufferedImage, w: Int, h: Int): BufferedImage {
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    /** The filtered photo inside the ellipse inscribed in it, fully transparent outside. */
    private fun stylize(src: BufferedImage, style: String): BufferedImage {
        val w = src.width
        val h = src.height
        val px = src.getRGB(0, 0, w, h, null, 0, w)
        for (i in px.indices) {
            val r = px[i] shr 16 and 255
            val g = px[i] shr 8 and 255
            val b = px[i] and 255
            val l = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
            val dx = (i % w + 0.5) / w * 2 - 1
            val dy = (i / w + 0.5) / h * 2 - 1
            px[i] = if (dx * dx + dy * dy > 1) 0 else 0xFF shl 24 or when (style) {
                "comic" -> rgb(r / 64 * 85, g / 64 * 85, b / 64 * 85)
                "gray" -> rgb(l, l, l)
                "retro" -> rgb((l * 1.25).toInt(), (l * 1.05).toInt(), (l * 0.8).toInt())
                else -> rgb(255 - r, 255 - g, 255 - b)
            }
        }
        return BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, px, 0, w) }
    }

    private fun rgb(r: Int, g: Int, b: Int) = (min(r, 255) shl 16) or (min(g, 255) shl 8) or min(b, 255)

    /** The body of the multipart part called [name], or null. */
    private fun multipartPart(body: ByteArray, boundary: String, name: String): ByteArray? {
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headEndMark = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delim, 0).takeIf { it >= 0 }?.plus(delim.size) ?: return null
        while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            val headEnd = indexOf(body, headEndMark, pos)
            if (headEnd < 0) return null
            val end = indexOf(body, next, headEnd + 4)
            if (end < 0) return null
            val head = String(body, pos, headEnd - pos, Charsets.UTF_8)
            if (Regex("[;\\s]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) == name) return body.copyOfRange(headEnd + 4, end)
            pos = end + next.size
        }
        return null
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int =
        (from..hay.size - needle.size).firstOrNull { i -> needle.indices.all { hay[i + it] == needle[it] } } ?: -1

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun now() = LocalDateTime.now().format(TIME)

    companion object {
        private val STYLES = listOf("comic" to "漫画", "gray" to "黑白", "retro" to "复古", "invert" to "反色")
        private val SINGLE = Price(1, "单张头像", 6.6, 1)
        private val PACKAGE = Price(2, "头像套餐", 16.8, 3)
        private const val WECHAT = 1 // BuyFragment.ORDER_TYPE_WECHAT
        private const val ALIPAY = 0 // ORDER_TYPE_ALIPAY
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        /** Starts a server on 127.0.0.1:[port] (0 = any free port). */
        fun start(port: Int): ApiServer {
            System.setProperty("java.awt.headless", "true")
            return ApiServer(port)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
            println(server.baseUrl)
            CountDownLatch(1).await()
        }
    }
}
