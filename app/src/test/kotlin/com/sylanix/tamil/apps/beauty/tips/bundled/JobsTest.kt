/*
 * Drives the app's screens end to end under Robolectric by tapping views and following the intent
 * each tap records, instead of opening screens directly. The top-level helpers form a chain:
 * launch opens the launcher screen, tap clicks a view and drains the main looper, and go takes the
 * next started intent, checks which activity it names and opens that activity with it. Each screen
 * therefore receives exactly the extras the previous screen set. Expected tip titles are read from
 * the bundled JSON assets through entry and tipsOf, so the screens are checked against the data
 * files and not against fixed strings.
 */
package com.sylanix.tamil.apps.beauty.tips.bundled

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.*
import com.sylanix.tamil.apps.beauty.tips.dialog.RateNowDialog
import java.io.File
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Jobs 2-7, 9 and 10 of shared/PROJECT.md, tapped through from the launch screen; helpers shared with RulesTest.
val ctx get() = RuntimeEnvironment.getApplication()
/**
 * Runs the tasks queued on the main looper, so work the app posts has happened before the next
 * assertion reads the screen.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * setup takes the activity through create, start, post-create, resume and visible; a null intent
 * leaves Robolectric's default intent.
 */
fun <T : Activity> open(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).setup().get().also { idle() }
fun launch() = open(LaunchActivity::class.java)
/**
 * Removes and returns the oldest intent this activity started that has not been read yet, so two
 * calls read two different starts; it gives null when none is left.
 */
fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
/**
 * Fails the test unless the next started intent names class c, then opens c with that same intent
 * so its extras reach the new screen.
 */
fun <T : Activity> Activity.go(c: Class<T>): T = next().let { assertEquals(c.name, it.component?.className); open(c, it) }
/**
 * Returns the receiver so that taps and go can be chained; an id with no view throws here instead
 * of failing an assertion.
 */
fun <T : Activity> T.tap(id: Int): T = apply { findViewById<View>(id).performClick(); idle() }
/**
 * Reads from the dialog shown most recently, so it only finds views of the dialog that the last
 * tap opened.
 */
fun dlg(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)
fun Activity.list() = findViewById<ListView>(R.id.tip_detail_list)
fun entry(f: String, i: Int) = JSONArray(ctx.assets.open("data/$f.json").reader().readText()).getJSONObject(i)
/**
 * nos holds a comma-and-space list of indexes into tips.json, and they are sorted before lookup:
 * nos "12, 3" gives the pblms of tips entries 3 and then 12.
 */
fun tipsOf(f: String, i: Int) = entry(f, i).getString("nos").split(", ").map { it.toInt() }.sorted().map { entry("tips", it).getString("pblms") }
/**
 * Titles of every item in the detail list's adapter, in adapter order.
 */
fun Activity.tips() = list().adapter.let { a -> (0 until a.count).map { (a.getItem(it) as Tips).title } }
fun Activity.url() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl
fun Activity.rows() = findViewById<LinearLayout>(R.id.searchResultContainer)

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val store = "market://details?id=${ctx.packageName}"

    // Registers an activity for the store URI in the shadow package manager, so that a query for a
    // handler of that URI finds one.
    private fun market() = shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "m"; name = "m.M" } })

    @Test
    fun grids() {
        // Each triple holds the launch tile, the grid button tapped on the menu, and the index of
        // the entry in the matching JSON file that the button must open; m picks that file name
        // from the same order.
        listOf(Triple(R.id.launch_parts_view, R.id.btnR1C1, 0), Triple(R.id.launch_problems_view, R.id.btnR4C3, 31),
            Triple(R.id.launch_things_view, R.id.btnR2C1, 54)).forEachIndexed { m, (v, t, n) ->
            val g = launch().tap(v).go(TipsTableMenuActivity::class.java)
            assertEquals(tipsOf(listOf("parts", "problems", "things")[m], n), g.tap(t).go(TipsDetailActivity::class.java).tips())
            // Only the problems and things grids are checked for a search button at R4C2.
            if (m > 0) g.tap(R.id.btnR4C2).go(SearchActivity::class.java)
        }
    }

    @Test
    fun fullList() {
        val l = launch().tap(R.id.launch_problems_view).go(TipsTableMenuActivity::class.java).tap(R.id.btnR4C4)
            .go(TipsTitleActivity::class.java)
        // The full problems list has 51 rows, and row 40 must open the tips of problems entry 40,
        // so list position equals entry index here.
        assertEquals(51, l.list().count)
        l.list().performItemClick(null, 40, 0)
        assertEquals(tipsOf("problems", 40), l.go(TipsDetailActivity::class.java).tips())
        l.tap(R.id.launchSearch).go(SearchActivity::class.java)
    }

    @Test
    fun articles() {
        val l = launch().tap(R.id.launch_articles_view).go(TipsTitleActivity::class.java)
        l.list().performItemClick(null, 1, 0)
        // Item 1 of the articles list opens article2.html, so list positions count from 0 while
        // file names count from 1.
        assertEquals("file:///android_asset/htm/article2.html", l.go(HTMLActivity::class.java).url())
        // Throws if the asset is absent, which ties the checked URL to a file that is actually
        // bundled.
        ctx.assets.open("htm/article2.html").close()
    }

    @Test
    fun search() {
        val s = launch().tap(R.id.launch_search_img).go(SearchActivity::class.java)
        val e = s.findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text)
        assertEquals(312, e.adapter.count)
        e.setText("அழ")
        // A term with no match leaves the container with no rows at all, not even a heading.
        assertEquals(0, s.tap(R.id.search_btn).rows().childCount)
        e.setText("தலை")
        val r = s.tap(R.id.search_btn).rows()
        // Results come in groups, each a heading row followed by its matches, so child 1 is the
        // parts match and child 5 is the article match clicked below.
        assertEquals(listOf(s.getString(R.string.parts), "தலைமுடி", s.getString(R.string.problems), entry("problems", 35).getString("title"),
            s.getString(R.string.article), entry("articles", 1).getString("title")),
            (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.search_results_tilte_txt).text.toString() })
        r.getChildAt(1).performClick()
        assertEquals(tipsOf("parts", 9), s.go(TipsDetailActivity::class.java).tips())
        r.getChildAt(5).performClick()
        assertEquals("file:///android_asset/htm/article2.html", s.go(HTMLActivity::class.java).url())
    }

    @Test
    fun share() {
        val d = launch().tap(R.id.launch_parts_view).go(TipsTableMenuActivity::class.java).tap(R.id.btnR1C1)
            .go(TipsDetailActivity::class.java).tap(R.id.tip_share_btn)
        // The share button only sets up picking: nothing is sent until a tip is tapped and a share
        // kind is chosen in the dialog that tap opens.
        assertEquals("Tap on the tips, to share it !", dlg(R.id.descDialogTxt).text)
        val t = d.list().adapter.getItem(1) as Tips
        // Taps list item 1 and then a button in the dialog it opens, so both share kinds act on
        // the same tip t.
        fun pick(id: Int) { d.list().performItemClick(null, 1, 0); dlg(id).performClick() }
        pick(R.id.shareText)
        val i = d.next()
        // A text share sends the title and the tip joined by a single newline.
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", t.title + "\n" + t.tip), listOf(i.action, i.type, i.getStringExtra(Intent.EXTRA_TEXT)))
        pick(R.id.imageShareText)
        val s = d.go(ShareImageActivity::class.java)
        assertEquals(t.tip, s.findViewById<TextView>(R.id.share_tips_desc_txt).text.toString())
        val p = s.tap(R.id.share_tip_btn).next()
        val u = p.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Intent.ACTION_SEND, "image/*", "com.sylanix.tamil.apps.beauty.tips.fileprovider"), listOf(p.action, p.type, u.authority))
        // Bytes 1 to 3 of every PNG file spell PNG, so this checks that a real PNG was written to
        // the cache directory under the URI's last path segment.
        assertEquals("PNG", String(File(s.cacheDir, u.lastPathSegment!!).readBytes(), 1, 3))
    }

    @Test
    fun webPage() {
        val u = "https://tips.example/p"
        // notif_url is loaded as given. Adding HTML_URL to the same intent switches to the bundled
        // asset of that name, so HTML_URL wins when both extras are present.
        val i = Intent(ctx, HTMLActivity::class.java).putExtra("notif_url", u)
        assertEquals(u, open(HTMLActivity::class.java, i).url())
        assertEquals("file:///android_asset/htm/article1.html", open(HTMLActivity::class.java, i.putExtra("HTML_URL", "article1")).url())
        // With neither extra the screen shows a dialog and stays open until its OK button is
        // clicked.
        val h = open(HTMLActivity::class.java)
        assertEquals("மன்னிக்கவும்", dlg(R.id.titleDialogTxt).text)
        assertFalse(h.isFinishing)
        dlg(R.id.okDialogBtn).performClick()
        assertTrue(h.isFinishing)
    }

    @Test
    fun rateUs() {
        market()
        val a = launch().tap(R.id.launch_rate_us_img)
        assertEquals(listOf("இல்லை", "ஆம்"), listOf(R.id.cancelDialogBtn, R.id.okDialogBtn).map { dlg(it).text.toString() })
        dlg(R.id.cancelDialogBtn).performClick()
        // Cancel must start nothing; OK, clicked after a second tap, must open the store URI.
        assertNull(shadowOf(a).nextStartedActivity)
        a.tap(R.id.launch_rate_us_img)
        dlg(R.id.okDialogBtn).performClick()
        assertEquals(store, a.next().dataString)
    }

    @Test
    fun ratingPrompt() {
        market()
        val p = ctx.getSharedPreferences("sylanix.reader.pref", 0)
        val seen = mutableListOf<Int>()
        var a: Activity? = null
        fun opens(btn: Int) {
            // Each round launches three times and records, after each launch, how many rating
            // dialogs have been shown so far in the test; it then clicks a button in the latest
            // dialog.
            repeat(3) { a = launch(); seen += ShadowDialog.getShownDialogs().count { it is RateNowDialog } }
            dlg(btn).performClick()
        }
        opens(R.id.rateLaterBtn)
        // Rate later resets the opens counter to 0.
        assertEquals(0, p.getInt("PrefRateUsTotalTimesOpened", -1))
        opens(R.id.rateNowBtn)
        assertEquals(store, a!!.next().dataString)
        assertTrue(p.getBoolean("PrefRateUsHasUserRated", false))
        // Clears the rated flag so that the prompt can return in the next round.
        p.edit().putBoolean("PrefRateUsHasUserRated", false).commit()
        opens(R.id.rateNeverBtn)
        assertTrue(p.getBoolean("PrefRateUsHasUserDenied", false))
        repeat(3) { launch() }
        // The running total rises once per three launches, on the third launch of each round.
        // After rate never, the last three launches add none, so the total stays at 3.
        assertEquals(listOf(0, 0, 1, 1, 1, 2, 2, 2, 3), seen)
        assertEquals(3, ShadowDialog.getShownDialogs().count { it is RateNowDialog })
    }

    @Test
    fun mailAndFacebook() {
        val a = launch().tap(R.id.launch_mail_img)
        val c = a.next()
        // The chooser carries the mailto SENDTO intent in EXTRA_INTENT; the subject is compared
        // character for character, including its repeated prefix.
        val m = c.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SENDTO, "mailto", "feedback@mail.example", "Reg: Reg: Beauty Tips - Suggestions"),
            listOf(c.action, m.action, m.scheme, m.data?.schemeSpecificPart, m.getStringExtra(Intent.EXTRA_SUBJECT)))
        val fb = "https://www.facebook.com/examplepage"
        assertEquals(fb, a.tap(R.id.launch_facebook_img).next().dataString)
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"; applicationInfo = ApplicationInfo().apply { packageName = "com.facebook.katana" } })
        assertEquals("fb://facewebmodal/f?href=$fb", a.tap(R.id.launch_facebook_img).next().dataString)
    }
}
