// Stands in for the articles API, the promo feed and the image CDNs, on 127.0.0.1 only.
package com.sylanix.tamil.apps.beauty.tips.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {

    // t: title, short_desc, sub_title, paras..., quote, img_desc
    private class Article(
        val id: Int, val authorId: Int, val categoryId: Int, val tagIds: List<Int>, val date: String,
        val banner: String, var likes: Int, var dislikes: Int, var viewed: Int, vararg val t: String
    )

    private class Author(val id: Int, val name: String, val title: String)

    private val authors = listOf(
        Author(1, "ப்ரியா ராஜன்", "Beautician"),
        Author(2, "மீனா சுந்தரம்", "Dermatologist"),
        Author(3, "கவிதா முருகன்", "Siddha Doctor")
    )

    private val tags = mapOf(1 to "முகம்", 2 to "கூந்தல்", 3 to "இயற்கை", 4 to "சருமம்")

    private val articles = listOf(
        Article(
            1, 1, 1, listOf(1, 3), "2023-05-14", "banner/1.png", 12, 1, 140, "கற்றாழையால் முகப்பொலிவு",
            "கற்றாழை முகத்திற்கு பொலிவு தரும்.", "செய்முறை", "கற்றாழை (Aloe vera) ஜெல்லை முகத்தில் தடவவும்.",
            "20 நிமிடம் கழித்து கழுவவும்.", "இயற்கையே அழகு.", "கற்றாழை"
        ),
        Article(
            2, 2, 1, listOf(2, 3), "2023-06-02", "banner/2.png", 0, 0, 95, "கூந்தல் உதிர்வு தடுக்க",
            "தேங்காய் எண்ணெய் கூந்தலை வலுவாக்கும்.", "எண்ணெய் மசாஜ்", "வாரம் இருமுறை எண்ணெய் தேய்க்கவும்.",
            "ஒரு மணி நேரம் கழித்து அலசவும்.", "நல்ல உணவே நல்ல கூந்தல்.", "தேங்காய் எண்ணெய்"
        ),
        Article(
            3, 2, 2, listOf(1, 4), "2023-07-10", "", 5, 0, 60, "பருக்கள் நீங்க",
            "வேப்பிலை பருக்களைக் குறைக்கும்.", "வேப்பிலை பேஸ்ட்", "வேப்பிலையை மஞ்சளுடன் அரைத்துப் பூசவும்.",
            "தினமும் இருமுறை முகம் கழுவவும்.", "சுத்தமே அழகு.", "வேப்பிலை"
        ),
        Article(
            4, 3, 2, listOf(4, 3), "2023-08-21", "banner/4.png", 9, 1, 88, "வறண்ட சருமத்திற்கு தேன்",
            "தேன் ஈரப்பதம் தரும்.", "தேன் மாஸ்க்", "தேனை முகத்தில் தடவி பத்து நிமிடம் விடவும்.",
            "வெதுவெதுப்பான நீரில் கழுவவும்.", "மென்மையே அழகு.", "தேன்"
        ),
        Article(
            5, 3, 1, listOf(2, 3), "2023-09-05", "banner/5.png", 3, 0, 41, "பொடுகு நீங்க வெந்தயம்",
            "வெந்தயம் பொடுகைப் போக்கும்.", "வெந்தய பேஸ்ட்", "ஊறவைத்த வெந்தயத்தை அரைத்துப் பூசவும்.",
            "அரை மணி நேரம் கழித்து அலசவும்.", "பொறுமையே அழகு.", "வெந்தயம்"
        )
    )

    // section, title, subtitle, id, img_url, rating
    private val apps = listOf(
        listOf("தமிழ் செயலிகள்", "சமையல்", "Recipes", "com.example.apps.one", "icon1.png", 10),
        listOf("தமிழ் செயலிகள்", "பழமொழிகள்", "Proverbs", "com.example.apps.two", "icon2.png", 9),
        listOf("தமிழ் செயலிகள்", "ஆரோக்கியம்", "Health tips", "com.example.apps.three", "icon3.png", 8),
        listOf("மற்றவை", "Yoga Guide", "Daily poses", "com.example.apps.four", "icon4.png", 9),
        listOf("மற்றவை", "Kids Rhymes", "Songs", "com.example.apps.five", "icon5.png", 10)
    )

    /**
     * Every image path, .jpg included, gets this same 64×64 single-colour PNG, unlike the CDNs,
     * which serve a picture per URL.
     */
    private val png: ByteArray by lazy {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 64, 64, IntArray(64 * 64) { 0xF4B6C2 }, 0, 64)
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty("stub.server.started") != null) return
            System.setProperty("stub.server.started", "true")
        }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r).also { it.isDaemon = true } }
        val pw = System.getProperty("stub.server.keystore.password", "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.server.keystore")).use { ks.load(it, pw) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pw)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        for (s in listOf(HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0), https)) {
            s.createContext("/") { handle(it) }
            s.executor = pool
            // started from a pool thread so the dispatcher thread is a daemon too
            pool.submit { s.start() }.get()
        }
    }

    private fun handle(x: HttpExchange) {
        try {
            val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
            val p = x.requestURI.path
            val get = x.requestMethod == "GET"
            // paths a test lists here get no answer, as from an unreachable server
            if (p in System.getProperty("stub.server.dropped", "").split(" ")) return
            when {
                get && (p.startsWith("/promo/") || p.startsWith("/articles/")) &&
                    (p.endsWith(".png") || p.endsWith(".jpg")) -> send(x, 200, png, "image/png")
                get && p == "/articles/authors" ->
                    json(x, 200, mapOf("authors" to authors.map { mapOf("id" to it.id, "name" to it.name, "title" to it.title) }))
                get && p == "/samayal/promo_samayal.json" -> json(x, 200, mapOf("sections" to apps.groupBy { it[0] }.map { (t, l) ->
                    mapOf("title" to t, "apps" to l.map {
                        mapOf("title" to it[1], "subtitle" to it[2], "id" to it[3], "img_url" to it[4], "rating" to it[5])
                    })
                }))
                get -> fail(x, 404, "not found")
                p == "/articles/list" -> list(x, body)
                else -> article(x, p, body)
            }
        } catch (e: Exception) {
            runCatching { fail(x, 500, e.toString()) }
        } finally {
            x.close()
        }
    }

    private fun article(x: HttpExchange, p: String, body: String) {
        val op = listOf("/articles/get", "/articles/opened", "/articles/liked", "/articles/disliked").indexOf(p)
        if (op < 0) return fail(x, 404, "not found")
        val id = field(body, "id")?.toInt() ?: return fail(x, 400, "bad request")
        val a = articles.find { it.id == id } ?: return fail(x, 404, "not found")
        val out = synchronized(a) {
            when (op) {
                0 -> return json(x, 200, mapOf("article" to full(a)))
                1 -> a.viewed++
                2 -> a.likes++
                else -> a.dislikes++
            }
            mapOf("id" to id, "likes" to a.likes, "dislikes" to a.dislikes, "viewed" to a.viewed)
        }
        json(x, 200, out)
    }

    private fun list(x: HttpExchange, body: String) {
        val type = field(body, "type")?.toInt()
        val id = field(body, "id")?.toInt()
        val key = field(body, "keyword", "\"([^\"]*)\"")
        val found = when {
            type == 9 && id != null -> articles.filter { it.authorId == id }
            type == 6 && id != null -> articles.filter { id in it.tagIds }
            type == 7 && id != null -> articles.filter { it.categoryId == id }
            type == 8 && key != null -> articles.filter { a -> a.t.dropLast(2).any { it.contains(key, true) } }
            else -> return fail(x, 400, "bad request")
        }
        json(x, 200, mapOf("articles" to found.map { brief(it) }))
    }

    private fun brief(a: Article): Map<String, Any> =
        mapOf("id" to a.id, "title" to a.t[0], "short_desc" to a.t[1], "thumbnail_url" to "thumb/${a.id}.png")

    private fun full(a: Article): Map<String, Any> {
        val related = articles.filter { o -> o !== a && (o.authorId == a.authorId || o.tagIds.any { it in a.tagIds }) }
        val content = buildList<Any> {
            add(mapOf("title" to a.t[0]))
            add(mapOf("author_name" to authors.first { it.id == a.authorId }.name))
            add(mapOf("sub_title" to a.t[2]))
            for (i in 3 until a.t.size - 2) add(mapOf("para" to a.t[i]))
            add(mapOf("quote" to a.t[a.t.size - 2]))
            add(mapOf("img_url" to "img/${a.id}.png", "img_desc" to a.t.last()))
            add(mapOf("tag_names" to a.tagIds.map { tags[it] }))
            add(mapOf("relevance" to related.take(3).map { brief(it) - "short_desc" }))
        }
        // a count that was never raised is left out, as the app reads a missing one as 0
        return brief(a) + mapOf(
            "banner_url" to a.banner, "createdAt" to "${a.date}T10:00:00.000Z", "author_id" to a.authorId,
            "category_id" to a.categoryId, "tag_ids" to a.tagIds, "content" to content
        ) + mapOf("likes" to a.likes, "dislikes" to a.dislikes, "viewed" to a.viewed).filterValues { it != 0 }
    }

    // The value of key (by default a number) in a JSON object body, else null.
    private fun field(body: String, key: String, v: String = "\"?(-?\\d+)"): String? =
        if (body.trim().run { startsWith("{") && endsWith("}") }) Regex("\"$key\"\\s*:\\s*$v").find(body)?.groupValues?.get(1) else null

    private fun js(v: Any?): String = when (v) {
        is String -> "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { js(it.key) + ":" + js(it.value) }
        is List<*> -> v.joinToString(",", "[", "]") { js(it) }
        else -> v.toString()
    }

    private fun fail(x: HttpExchange, code: Int, msg: String) = json(x, code, mapOf("error" to msg))

    private fun json(x: HttpExchange, code: Int, v: Any) =
        send(x, code, js(v).toByteArray(), "application/json; charset=utf-8")

    private fun send(x: HttpExchange, code: Int, b: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(code, b.size.toLong())
        x.responseBody.write(b)
    }
}
