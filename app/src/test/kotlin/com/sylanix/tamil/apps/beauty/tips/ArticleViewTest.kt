/*
 * Robolectric tests of the article view screen against the stub server, using the ServerBase
 * helpers. They check that an article's title, author, date, body, quote, tags and counts render
 * in order, and that opening it posts a view. They check that like and dislike exclude each other,
 * are kept and reach the server, and that the favourite menu item toggles and is kept. They also
 * check that text size cycles, and that share, tag, author and related-article taps start the
 * expected intents.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleViewTest : ServerBase() {

    @Test
    fun buildsEveryPartAndRecordsTheOpen() {
        // Counts are read before the article opens, so the view post can be checked as an
        // increment.
        val s = stats(1)
        val a = article(1)
        val root = a.findViewById<ViewGroup>(R.id.article_view_root_layout)
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        val parts = listOf("கற்றாழையால் முகப்பொலிவு", "ப்ரியா ராஜன்", "14/05/2023", "செய்முறை",
            "கற்றாழை (Aloe vera) ஜெல்லை முகத்தில் தடவவும்.", "20 நிமிடம் கழித்து கழுவவும்.", "\"இயற்கையே அழகு.\"",
            "கற்றாழை", "முகம்", "இயற்கை", "${s.getInt("likes")}", "${s.getInt("dislikes")}")
        // Filtering the visible texts down to the expected ones checks both presence and order,
        // while other texts may sit between them.
        assertEquals(parts, texts.filter { it in parts })
        // The root's second child must hold the image view for article 1.
        assertTrue(root.getChildAt(1).findViewById<View>(R.id.view_article_view_image_img) != null)
        assertEquals(3, a.findViewById<RecyclerView>(R.id.view_article_view_related_rv).adapter!!.itemCount)
        val viewed = s.getInt("viewed")
        // Waits until the server's view count has risen by exactly one.
        until("open recorded") { stats(1).getInt("viewed") == viewed + 1 }
        // The count text may show the number from before or after the post lands, so both are
        // accepted.
        assertTrue(a.findViewById<TextView>(R.id.view_article_view_count_txt).text in listOf("$viewed", "${viewed + 1}"))
    }

    @Test
    fun likeAndDislikeAreExclusiveKeptAndPosted() {
        fun press(id: Int, btn: Int, other: Int, count: Int, key: String, word: String, selected: Int) {
            val n = stats(id).optInt(key) // 0: left out of the article
            var a = article(id)
            a.findViewById<View>(btn).performClick()
            assertEquals("${n + 1}", a.findViewById<TextView>(count).text)
            // The server count must rise by one, which shows the press was posted.
            until("posted") { stats(id).optInt(key) == n + 1 }
            // After one vote, pressing either button only shows the already-voted message, whether
            // it is the same button or the other one.
            for (b in listOf(btn, other)) {
                a.findViewById<View>(b).performClick()
                assertEquals("You have already $word this article", shown())
                ok()
            }
            // Reopening checks that the vote was kept: the pressed button shows its selected
            // drawable at full alpha, and the other is dimmed to half.
            a = article(id)
            assertEquals(selected, res(a.findViewById(btn)))
            assertEquals(listOf(1f, 0.5f), listOf(btn, other).map { a.findViewById<View>(it).alpha })
        }
        val like = R.id.view_article_view_like_btn
        val dislike = R.id.view_article_view_dislike_btn
        // Separate articles keep the like case and the dislike case apart.
        press(2, like, dislike, R.id.view_article_view_like_text, "likes", "liked", R.drawable.article_like_selected)
        press(3, dislike, like, R.id.view_article_view_dislike_text, "dislikes", "disliked", R.drawable.article_dislike_selected)
    }

    @Test
    fun menuTogglesAKeptFavouriteAndCyclesTextSize() {
        var a = article(4)
        fun menu() = a.findViewById<Toolbar>(R.id.view_article_view_tool_bar).menu
        fun tap(item: Int) {
            menu().performIdentifierAction(item, 0)
            idle()
        }
        val fav = R.id.menu_article_view_favourites
        fun icon() = shadowOf(menu().findItem(fav).icon).createdFromResId
        val likes = stats(4).getInt("likes")
        assertEquals(R.drawable.favorite_default, icon())
        tap(fav)
        assertEquals(R.drawable.favorite_selected, icon())
        // Adding a favourite also raises the server's likes count by one.
        until("posted") { stats(4).getInt("likes") == likes + 1 }
        app.favoriteArticles.clear() // as after a restart
        a = article(4)
        // The icon is still selected after the in-memory set was cleared, so the favourite was
        // restored from preferences.
        assertEquals(R.drawable.favorite_selected, icon())
        tap(fav)
        assertEquals(R.drawable.favorite_default, icon())
        // Removing rewrites the stored favourites without this article's "4~~" entry.
        assertFalse(app.getSharedPreferences(AppPref, Context.MODE_PRIVATE).getString(PrefFavoriteArticles, "")!!.contains("4~~"))

        val root = a.findViewById<ViewGroup>(R.id.article_view_root_layout)
        val n = root.childCount
        fun sp() = root.findViewById<TextView>(R.id.view_article_view_title_txt).textSize / a.resources.displayMetrics.scaledDensity
        val base = sp()
        // Each tap moves the stored offset to the next value: 2, then 4, then -4. The title size
        // follows as base plus offset in sp. An unchanged child count shows the views are resized
        // in place.
        for (size in listOf(2f, 4f, -4f)) {
            tap(R.id.menu_article_view_text_size)
            assertEquals(size, app.getArticleViewFontSize())
            assertEquals(base + size, sp(), 0.01f)
            assertEquals(n, root.childCount)
        }
    }

    @Test
    fun shareTagAuthorAndRelatedTaps() {
        val a = article(2)
        a.findViewById<View>(R.id.view_article_view_share_img).performClick()
        // Share opens a chooser whose wrapped intent carries the article's share link as its text.
        assertEquals("http://api.articles.example/articles-share/view?id=2",
            next(a)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        a.findViewById<View>(R.id.view_article_tag2_txt).performClick()
        // The second tag opens a TYPE 6 list with the tag's id, here 3, as CATEGORY_ID.
        assertEquals(listOf(6, 3), next(a)!!.run { listOf(getIntExtra("TYPE", 0), getIntExtra("CATEGORY_ID", 0)) })
        a.findViewById<View>(R.id.view_author_layout).performClick()
        // The author row opens a TYPE 9 list with AUTHOR_ID 2.
        assertEquals(listOf(9, 2), next(a)!!.run { listOf(getIntExtra("TYPE", 0), getIntExtra("AUTHOR_ID", 0)) })
        // Tapping the second related row starts an article, which is opened and checked by its
        // layout below.
        a.findViewById<RecyclerView>(R.id.view_article_view_related_rv).getChildAt(1).performClick()
        // article 3 has no banner, so the author row follows the title
        assertEquals(R.id.view_author_layout, article(next(a)!!).findViewById<ViewGroup>(R.id.article_view_root_layout).getChildAt(1).id)
    }
}
