/*
 * ServerBase gives the server-backed tests shared helpers. It starts the stub server before each
 * test and waits by polling while draining the main looper. It opens activities and follows the
 * intents they start, reads an article's counts straight from the server, and reads or taps the
 * dialog on screen. ServerJobsTest uses these to check the promo feed, failed fetches, launch deep
 * links, article deep links, and the path from authors to list to article with its view counter.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.tamil.apps.beauty.tips.articles.ArticleViewActivity
import com.sylanix.tamil.apps.beauty.tips.articles.ArticlesHomeActivity
import com.sylanix.tamil.apps.beauty.tips.articles.ArticlesListActivity
import com.sylanix.tamil.apps.beauty.tips.dialog.LoadingDialog
import com.sylanix.tamil.apps.beauty.tips.dialog.MessageDialog
import com.sylanix.tamil.apps.beauty.tips.dialog.PromoAppDialog
import com.sylanix.tamil.apps.beauty.tips.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Helpers for the tests against the replacement server. */
abstract class ServerBase {
    /**
     * A getter, so each read returns the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication() as BeautyTipsApplication

    @Before
    fun up() = StubServer.start()

    @After
    fun down() { System.clearProperty("stub.server.dropped") }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls ok every 20 ms, draining the main looper between checks so that posted callbacks run.
     * It fails with the given label after 10 seconds.
     */
    fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
        // One last drain runs any work queued while the last check ran.
        idle()
    }

    /**
     * Runs the activity through create, start and resume; the default intent carries no extras.
     */
    fun <T : Activity> open(c: Class<T>, i: Intent = Intent(app, c)): T = Robolectric.buildActivity(c, i).setup().get()

    fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /**
     * Asserts that the next started intent targets c, then opens c with that intent, extras
     * included.
     */
    fun <T : Activity> follow(a: Activity, c: Class<T>): T {
        val i = next(a)!!
        assertEquals(c.name, i.component?.className)
        return open(c, i)
    }

    fun launch(extras: Intent.() -> Unit = {}) = open(LaunchActivity::class.java, Intent(app, LaunchActivity::class.java).apply(extras))

    /**
     * Returns only once the article root has children, meaning the article has loaded and been
     * laid out.
     */
    fun article(i: Intent): ArticleViewActivity = open(ArticleViewActivity::class.java, i).also { a ->
        until("article") { a.findViewById<ViewGroup>(R.id.article_view_root_layout).childCount > 0 }
    }

    fun article(id: Int) = article(Intent(app, ArticleViewActivity::class.java).putExtra("ARTICLE_ID", id))

    /** An article's counts as the server holds them. */
    fun stats(id: Int): JSONObject = (URL("http://api.articles.example/articles/get").openConnection() as HttpURLConnection).run {
        // Posts {"id":n} to the get endpoint and returns its article object, so the counts come
        // from the server, not from the app.
        doOutput = true
        outputStream.use { it.write("{\"id\":$id}".toByteArray()) }
        JSONObject(inputStream.reader().readText()).getJSONObject("article")
    }

    /** The text of the dialog on screen. */
    fun shown(id: Int = R.id.descDialogTxt): String = ShadowDialog.getLatestDialog().run {
        // Fails if the latest dialog has already closed.
        assertTrue(isShowing)
        findViewById<TextView>(id).text.toString()
    }

    fun ok() = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.okDialogBtn).performClick()

    fun res(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /** A store app that takes market links. */
    fun store() = shadowOf(app.packageManager).run {
        // Registers an activity that handles VIEW intents with the market scheme, so store links
        // resolve in the tests.
        val c = ComponentName("store", "store.Main")
        addActivityIfNotPresent(c)
        addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
    }

    /** Taps each row of an article list, giving the intents they start. */
    fun rows(a: Activity, rv: Int = R.id.articles_list_rv): List<Intent> {
        val v = a.findViewById<RecyclerView>(rv)
        until("rows") { v.adapter != null }
        // Each tap records one started intent, read back in row order; only rows already laid out
        // are tapped.
        return (0 until v.childCount).map { v.getChildAt(it).performClick(); next(a)!! }
    }

    fun ids(a: Activity) = rows(a).map { it.getIntExtra("ARTICLE_ID", 0) }
}

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : ServerBase() {

    @Test
    fun moreAppsListsTheFeedAndOpensTheStore() {
        // Registering the store first lets the tapped row's market link resolve.
        store()
        val launch = launch()
        launch.findViewById<View>(R.id.launch_more_apps_img).performClick()
        val i = next(launch)!!
        assertEquals(PromotionalActivity::class.java.name, i.component?.className)
        val c = Robolectric.buildActivity(PromotionalActivity::class.java, i).setup()
        val promo = c.get()
        // The loading dialog is showing while the feed is fetched.
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        assertTrue(loading.isShowing)
        val list = promo.findViewById<ListView>(R.id.list_promotional)
        // the user steps away while it loads; the feed shows on return
        c.pause()
        // About a second passes while the screen is paused, giving the fetch time to finish before
        // resume.
        repeat(50) { Thread.sleep(20); idle() }
        c.resume()
        until("feed") { list.adapter != null }
        assertFalse(loading.isShowing)
        // Rows are built straight from the adapter, so rows that are off screen are included.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // Rows 0 and 4 are section headers; the app rows show rating drawables ten, nine, eight,
        // nine and ten.
        assertEquals(listOf("தமிழ் செயலிகள்", "மற்றவை"), listOf(0, 4).map { rows[it].findViewById<TextView>(R.id.promoTitle).text })
        assertEquals(listOf(R.drawable.rating_ten, R.drawable.rating_nine, R.drawable.rating_eight, R.drawable.rating_nine, R.drawable.rating_ten),
            listOf(1, 2, 3, 5, 6).map { res(rows[it].findViewById(R.id.appRating)) })
        list.performItemClick(rows[5], 5, 5)
        // Tapping an app row starts the store link for its package.
        assertEquals("market://details?id=com.example.apps.four", next(promo)!!.dataString)
    }

    @Test
    fun failedFetchesTellTheUserAndClose() {
        // The property names the promo feed and the article list paths, the two fetches this test
        // expects to fail.
        System.setProperty("stub.server.dropped", "/samayal/promo_samayal.json /articles/list")
        // the article view without an id asks for one the server does not have
        for ((screen, title) in listOf(PromotionalActivity::class.java to "Internet Issue",
                ArticlesListActivity::class.java to "Sorry", ArticleViewActivity::class.java to "Sorry")) {
            val a = open(screen)
            // Waits for a message dialog whose title names the failure; its OK must then finish
            // the screen.
            until(title) { ShadowDialog.getLatestDialog().let { it is MessageDialog && it.isShowing } }
            assertEquals(title, shown(R.id.titleDialogTxt))
            ok()
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun promoWebAndYoutubeDeepLinks() {
        store()
        var a = launch {
            // The padded package id still gives a clean store link, so the launch trims it.
            putExtra("app_id", " com.example.apps.one ")
            putExtra("app_title", "T")
            putExtra("app_description", "D")
            putExtra("app_image_url", "https://promo-cdn.example/promo/icon1.png")
        }
        // With a title, description and image, the launch shows the promo dialog, and its OK opens
        // the store.
        assertTrue(ShadowDialog.getLatestDialog() is PromoAppDialog)
        assertEquals("D", shown())
        ok()
        assertEquals("market://details?id=com.example.apps.one", next(a)!!.dataString)

        // With only an app id, the launch opens the promotions screen instead.
        a = launch { putExtra("app_id", "com.example.apps.one") }
        assertEquals(PromotionalActivity::class.java.name, next(a)!!.component!!.className)

        // A web link opens the HTML screen with the link passed as notif_url.
        a = launch { putExtra("html_link", "https://web.example/p") }
        val html = next(a)!!
        assertEquals(HTMLActivity::class.java.name, html.component!!.className)
        assertEquals("https://web.example/p", html.getStringExtra("notif_url"))

        // Either flag with an id opens the video watch page for that id.
        for (key in listOf("is_youtube", "is_notif_youtube_promo")) {
            a = launch { putExtra(key, true); putExtra("id", "v1") }
            assertEquals("https://www.youtube.com/watch?v=v1", next(a)!!.dataString)
        }
    }

    @Test
    fun articleDeepLinksOpenTheirListOrArticle() {
        // Starts a launch with the articles flag and the given string extras, then follows it to
        // the articles home.
        fun home(vararg kv: Pair<String, String>): ArticlesHomeActivity {
            val a = launch { putExtra("tamil_articles", "True"); kv.forEach { putExtra(it.first, it.second) } }
            return follow(a, ArticlesHomeActivity::class.java)
        }
        // tag before category before keyword before article
        assertEquals(listOf(1, 3), ids(follow(home("tag_id" to "1", "category_id" to "2", "keyword" to "aloe", "article_id" to "5"),
            ArticlesListActivity::class.java)))
        // Without a tag the category wins, giving articles 3 and 4.
        assertEquals(listOf(3, 4), ids(follow(home("category_id" to "2", "keyword" to "aloe", "article_id" to "5"),
            ArticlesListActivity::class.java)))
        // With neither a tag nor a category, the keyword search gives article 4.
        assertEquals(listOf(4), ids(follow(home("keyword" to "தேன்", "article_id" to "5"), ArticlesListActivity::class.java)))
        // An article id alone opens the article view directly.
        val view = next(home("article_id" to "5"))!!
        assertEquals(ArticleViewActivity::class.java.name, view.component!!.className)
        assertEquals(5, article(view).intent.getIntExtra("ARTICLE_ID", 0))
        // With no extra beyond the flag, the home starts nothing.
        assertNull(next(home()))
        // an id that is not a number counts as absent
        assertEquals(listOf(3, 4), ids(follow(home("tag_id" to "x", "category_id" to "2"), ArticlesListActivity::class.java)))
    }

    @Test
    fun articlesHomeListsAuthorsOpensTheirArticlesAndCountsViews() {
        val launch = launch()
        // The new label shows until the articles section has been seen.
        val label = launch.findViewById<View>(R.id.launch_articles_new_label)
        assertEquals(View.VISIBLE, label.visibility)
        launch.findViewById<View>(R.id.launch_generals_articles_view).performClick()
        // The home is started for a result, which is delivered back at the end of the test.
        val toHome = shadowOf(launch).nextStartedActivityForResult
        val home = open(ArticlesHomeActivity::class.java, toHome.intent)
        val authors = home.findViewById<RecyclerView>(R.id.fragment_articles_authors_list)
        until("authors") { authors.adapter != null }
        assertEquals(listOf("ப்ரியா ராஜன்", "மீனா சுந்தரம்", "கவிதா முருகன்"), (0 until authors.childCount).map {
            authors.getChildAt(it).findViewById<TextView>(R.id.view_article_view_author_name_txt).text.toString()
        })
        // The second author opens a list of articles 2 and 3.
        authors.getChildAt(1).performClick()
        val toList = shadowOf(home).nextStartedActivityForResult
        val list = open(ArticlesListActivity::class.java, toList.intent)
        val rows = rows(list)
        assertEquals(listOf(2, 3), rows.map { it.getIntExtra("ARTICLE_ID", 0) })
        // Opening article 2 marks an article as viewed, so finishing the list sets result 1001.
        article(rows[0])
        list.finish()
        // Delivering that result to the home raises the open counter from 0 to 1.
        shadowOf(home).receiveResult(toList.intent, shadowOf(list).resultCode, null)
        assertEquals(1, app.getArticleActivityOpenCount())

        // On return to the launch screen the label becomes invisible, because the home marked the
        // section seen.
        shadowOf(launch).receiveResult(toHome.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.INVISIBLE, label.visibility)
    }
}
