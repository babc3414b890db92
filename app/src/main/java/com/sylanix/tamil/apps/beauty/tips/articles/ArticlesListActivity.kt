/*
 * Builds one request from the launching intent's TYPE and its id or keyword, and posts it to the
 * articles list endpoint. A good reply fills the recycler with the returned articles array. A
 * failed or non-200 reply shows a message whose OK closes the screen. Row taps reach
 * articleClicked through the adapter's delegate and open the article view. On finish the activity
 * reports result 1001 when the application says an article was viewed, and the opener counts that
 * toward its interstitials.
 */
package com.sylanix.tamil.apps.beauty.tips.articles

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.tamil.apps.beauty.tips.AppConstants
import com.sylanix.tamil.apps.beauty.tips.ArticleType
import com.sylanix.tamil.apps.beauty.tips.BeautyTipsApplication
import com.sylanix.tamil.apps.beauty.tips.R
import com.sylanix.tamil.apps.beauty.tips.articles.delegates.ArticleHomeDelegate
import com.sylanix.tamil.apps.beauty.tips.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.tamil.apps.beauty.tips.articles.views.ArticleViewRelatedAdapter
import com.sylanix.tamil.apps.beauty.tips.httpPostJSON
import com.sylanix.tamil.apps.beauty.tips.showBanner
import com.sylanix.tamil.apps.beauty.tips.showMessage
import org.json.JSONObject

/**
 * Lists the articles of an author (TYPE 9, AUTHOR_ID), a tag (6) or a category (7) (CATEGORY_ID),
 * or those holding a keyword (8, KEYWORD), as the articles API returns them.
 */
class ArticlesListActivity : AppCompatActivity(), ArticleHomeDelegate {
    /**
     * Lazy, so the cast to the app's Application subclass runs on first use, inside onCreate.
     */
    private val app by lazy { application as BeautyTipsApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_list)
        // The banner is added only while ads are on; with ads removed the container stays empty.
        if (!app.adsRemoved) {
            showBanner(this, findViewById<LinearLayout>(R.id.articles_list_ad_banner))
        }

        // An absent TYPE falls back to Type9, and so does a number that ArticleType.of maps to
        // null, which makes the author list the default. For example, TYPE 6 resolves to Type6 and
        // takes the else branch below.
        val type = ArticleType.of(intent.getIntExtra("TYPE", ArticleType.Type9.value)) ?: ArticleType.Type9
        // The keyword is sent only for Type8; a missing one is sent as an empty string.
        val keyword = intent.getStringExtra("KEYWORD") ?: ""
        val request = JSONObject().put("type", type.value)
        // Type8 sends keyword, Type9 sends AUTHOR_ID as id, and every other type sends CATEGORY_ID
        // as id, with a missing id sent as 0. Example: TYPE 7 with CATEGORY_ID 3 posts
        // {"type":7,"id":3}.
        when (type) {
            ArticleType.Type8 -> request.put("keyword", keyword)
            ArticleType.Type9 -> request.put("id", intent.getIntExtra("AUTHOR_ID", 0))
            else -> request.put("id", intent.getIntExtra("CATEGORY_ID", 0))
        }

        // The fourth callback argument is unused. The list is filled only when the success flag,
        // status 200 and a parsed body all hold.
        httpPostJSON(this, AppConstants.ArticlesUrl + "list", request) { success, statusCode, jsonObject, _ ->
            if (success && statusCode == 200 && jsonObject != null) {
                findViewById<RecyclerView>(R.id.articles_list_rv).apply {
                    layoutManager = LinearLayoutManager(this@ArticlesListActivity)
                    // The reply must hold an "articles" array, because getJSONArray throws if it
                    // is absent.
                    adapter = ArticleViewRelatedAdapter(applicationContext, jsonObject.getJSONArray("articles"),
                        object : ArticleViewRelatedDelegate {
                            // Bridges the adapter's one-argument delegate to this activity's
                            // three-argument callback, passing this list's keyword and type.
                            override fun articleClicked(id: Int) = this@ArticlesListActivity.articleClicked(id, keyword, type)
                        })
                }
            } else {
                // finish runs from the dialog's OK, so the result-1001 check below also runs on
                // this path.
                showMessage(this, "Sorry", "Please Check your internet connection and try again") { finish() }
            }
        }
    }

    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        startActivity(Intent(this, ArticleViewActivity::class.java).putExtra("ARTICLE_ID", id))
    }

    /**
     * Tells the opener, with result 1001, whether an article was viewed from here.
     */
    override fun finish() {
        // setResult must come before super.finish for the opener to receive it. Without an article
        // viewed, the result stays at its default, which is canceled.
        if (app.isArticleViewed()) setResult(1001)
        super.finish()
    }
}
