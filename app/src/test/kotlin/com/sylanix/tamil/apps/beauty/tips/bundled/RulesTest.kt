/*
 * Calls the helpers and rules that the screen tests lean on directly, without tapping through
 * screens. It covers the every-third-open rating rule, the int-list splitters and file mapping,
 * bitmap sample sizing, the first-letter drawing, tag row packing and prefix search. It reuses
 * JobsTest's top-level helpers.
 */
package com.sylanix.tamil.apps.beauty.tips.bundled

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.sylanix.tamil.apps.beauty.tips.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas

// Rules the bundled-tips jobs rest on.
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun ratingEveryThirdOpen() {
        val app = ctx as BeautyTipsApplication
        fun opens(n: Int) = (1..n).map { app.canRatingNowShown() }
        // Each call to canRatingNowShown counts as one open, so the 3rd and 6th calls give true;
        // after setUserDenied it stays false.
        assertEquals(listOf(false, false, true, false, false, true), opens(6))
        app.setUserDenied()
        assertEquals(listOf(false, false, false), opens(3))
        // Setting PrefAppCurrentVersionNo to 0 lifts the denial and restarts the count, so the
        // third call after it is true again.
        ctx.getSharedPreferences("sylanix.reader.pref", 0).edit().putInt("PrefAppCurrentVersionNo", 0).commit()
        assertEquals(listOf(false, false, true), opens(3))
    }

    @Test
    fun splitsIntsAndNamesFiles() {
        // Non-numeric pieces are dropped. With a separator absent from the text, the single piece
        // "1,2" fails to parse and the result is empty, as it is for null.
        assertArrayEquals(arrayOf(64, 65, 7), splitIntValues("64, 65, x, 7", ", "))
        assertArrayEquals(arrayOf(), splitIntValues("1,2", ", "))
        assertArrayEquals(arrayOf(), splitIntValues(null, ", "))
        val o = JSONObject("{\"a\":\"1, 2,3\"}")
        // Pieces are not trimmed, so " 2" is dropped and only 1 and 3 remain; a missing key gives
        // null instead of an empty array.
        assertArrayEquals(arrayOf(1, 3), o.splitIntValues("a", ","))
        assertNull(o.splitIntValues("b", ","))
        assertEquals(listOf("parts.json" to 0, "problems.json" to 1, "things.json" to 2, "articles.json" to 3),
            listOf(Menus.Parts, Menus.Problems, Menus.Things, Menus.Articles).map { getFileName(it) })
    }

    @Test
    fun sampleSize() {
        fun s(w: Int, h: Int) = calculateInSampleSize(BitmapFactory.Options().apply { outWidth = w; outHeight = h })
        // The shorter side matters too: 2000 wide gives 1 at a height of 150 but 2 at 402, and
        // 800×600 gives 4.
        assertEquals(listOf(1, 1, 2, 2, 4, 1), listOf(s(0, 0), s(100, 100), s(402, 2000), s(2000, 402), s(800, 600), s(2000, 150)))
    }

    @Test
    fun firstLetterKeepsVowelSign() {
        val v = RountTextView(ctx)
        // Reads the private canvas by reflection through Robolectric's ShadowCanvas, which records
        // drawn text in order, so event i belongs to word i.
        val c = Shadow.extract<ShadowCanvas>(RountTextView::class.java.getDeclaredField("canvas").apply { isAccessible = true }.get(v) as Canvas)
        // A following vowel sign stays with its consonant; otherwise only the first character is
        // drawn.
        assertEquals(listOf("கொ", "கை", "க", "a"), listOf("கொடி", "கை", "கடல்", "a").mapIndexed { i, t ->
            v.getFirstLetterImage(t)
            c.getDrawnTextEvent(i).text })
    }

    @Test
    fun tagsInRows() {
        val a = launch()
        // Each tag's text is n x's plus its index, so its width grows with n; every row's texts
        // must match its indexes, and -1 marks an empty slot holding "".
        fun rows(vararg n: Int) = divideTags(a, Array(n.size) { "x".repeat(n[it]) + it }, Array(n.size) { it }).map {
            assertEquals(it.second.toList().map { i -> if (i < 0) "" else "x".repeat(n[i]) + i }, it.first.toList())
            it.second.toList() }
        // Rows hold at most three tags. The 100- and 150-wide tags share a row, while the 200 and
        // 300 tags each sit alone and two 200 tags never pair.
        assertEquals(listOf(listOf(0, 1, 2), listOf(3, 4, -1), listOf(5, -1, -1), listOf(6, -1, -1), listOf(7, 8, -1)),
            rows(1, 1, 1, 100, 150, 200, 300, 1, 1))
        assertEquals(listOf(listOf(0, -1, -1), listOf(1, -1, -1)), rows(200, 200))
    }

    @Test
    fun searchMatchesPrefixes() {
        val s = open(SearchActivity::class.java)
        val e = s.findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text)
        e.setText("முக")
        // The keyboard's search action runs the same search as the button.
        e.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        val r = s.rows()
        // The term matches by prefix. Children 0 and 2 are group headings, so the matches sit at
        // 1, 3, 4 and 5.
        assertEquals(listOf("முகம்") + listOf(4, 8, 44).map { entry("problems", it).getString("title") },
            listOf(1, 3, 4, 5).map { r.getChildAt(it).findViewById<TextView>(R.id.search_results_tilte_txt).text.toString() })
        assertEquals(6, r.childCount)
        r.getChildAt(5).performClick()
        assertEquals(tipsOf("problems", 44), s.go(TipsDetailActivity::class.java).tips())
    }
}
