/*
 * Shows one article fetched from the server as a vertical stack of inflated views, and reports
 * that the article was opened. onCreate posts the article id twice: once as a notice whose reply
 * is ignored, and once to fetch the article JSON, which is kept in articleData and rendered by
 * parseArticle. isPaused, set in onPause and cleared in onResume, holds rendering back until the
 * screen is in the foreground. parseArticle clears the root layout and rebuilds the title, banner,
 * author and date, body blocks, tag rows, like and dislike counts, share button and a horizontal
 * related-articles list, shifting every text size by the saved font offset. The options menu
 * toggles a favourite entry or cycles the font offset and re-renders, while liked, disliked and
 * favourite state lives in the application object.
 */
package com.sylanix.tamil.apps.beauty.tips.articles

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.tamil.apps.beauty.tips.AppPref
import com.sylanix.tamil.apps.beauty.tips.ArticleType
import com.sylanix.tamil.apps.beauty.tips.BeautyTipsApplication
import com.sylanix.tamil.apps.beauty.tips.R
import com.sylanix.tamil.apps.beauty.tips.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.tamil.apps.beauty.tips.articles.views.ArticleViewRelatedAdapter
import com.sylanix.tamil.apps.beauty.tips.displayStringWithSlash
import com.sylanix.tamil.apps.beauty.tips.getStringArray
import com.sylanix.tamil.apps.beauty.tips.httpPostJSON
import com.sylanix.tamil.apps.beauty.tips.intArray
import com.sylanix.tamil.apps.beauty.tips.pixelsToSp
import com.sylanix.tamil.apps.beauty.tips.shareText
import com.sylanix.tamil.apps.beauty.tips.showImage
import com.sylanix.tamil.apps.beauty.tips.showMessage

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_article_view.*
import kotlinx.android.synthetic.main.view_article_view_author_date.view.*
import kotlinx.android.synthetic.main.view_article_view_image.view.*
import kotlinx.android.synthetic.main.view_article_view_like.*
import kotlinx.android.synthetic.main.view_article_view_like.view.*
import kotlinx.android.synthetic.main.view_article_view_paragraph.view.*
import kotlinx.android.synthetic.main.view_article_view_quote.view.*
import kotlinx.android.synthetic.main.view_article_view_related.view.*
import kotlinx.android.synthetic.main.view_article_view_subtitle.view.*
import kotlinx.android.synthetic.main.view_article_view_title.view.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the related-list delegate, so tapping an item in the related RecyclerView comes back
 * here through articleClicked.
 */
class ArticleViewActivity : AppCompatActivity(), ArticleViewRelatedDelegate {
    private val app: BeautyTipsApplication by lazy { application as BeautyTipsApplication }
    /**
     * Replaced in onCreate by the ARTICLE_ID extra, which falls back to 40 when the extra is
     * absent; the value keys every request, the liked and disliked lists and the favourite entry.
     */
    private var articleId = 1
    /**
     * Filled only when the content array has a block with a title key; otherwise it stays empty.
     */
    private var articleTitle = ""
    /**
     * Scratch reference to the block being built; parseArticle points it at each freshly inflated
     * layout in turn before adding it to the root layout.
     */
    private lateinit var view: View
    private lateinit var preferences: SharedPreferences
    /**
     * Set only from a successful fetch reply; everything that reads it expects that reply to have
     * arrived, which is why onResume checks isInitialized first.
     */
    private lateinit var articleData: JSONObject
    /**
     * True between onPause and onResume; the fetch callback reads it so that it neither builds
     * views nor shows a dialog while the screen is not in the foreground.
     */
    var isPaused = false
    /**
     * Result code handed to setResult in onBackPressed.
     */
    private val loadInterstitialAd = 1001
    /**
     * Scratch value overwritten for each text view: that view's layout size in sp, to which the
     * saved offset is added, so a 16sp paragraph with an offset of 2 is shown at 18sp.
     */
    private var viewArticleDefaultFontSize = 0f

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_view)

        // Loaded before the menu is prepared, because onPrepareOptionsMenu and setFavouriteIcon
        // read app.favoriteArticles.
        app.loadFavouriteArticles()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        preferences = getSharedPreferences(AppPref, Context.MODE_PRIVATE)
        articleId = intent.getIntExtra("ARTICLE_ID", 40)
        var article = JSONObject()
            .put("id", articleId)

        app.setArticleViewed(true)
        // Fire-and-forget notice; all four callback arguments are ignored, so a failure here has
        // no effect on the screen.
        httpPostJSON(this, "http://api.articles.example/articles/opened", article) { _, _, _, _ -> }

        // The article is built from a 200 response with a body; one that arrives while the
        // activity is paused is kept and built in onResume. Any other response shows a dialog
        // that finishes the activity, but only when not paused. A failed response that arrives
        // while paused does nothing, and the screen stays empty.
        httpPostJSON(this, "http://api.articles.example/articles/get", article) { gotData, statusCode, jsonObject, _ ->
            if (gotData && statusCode == 200 && jsonObject != null) {
                // Stored before rendering so that onResume can build the page later if the reply
                // landed while paused.
                articleData = jsonObject
                if (!isPaused) parseArticle()
            } else {
                if (!isPaused) {
                    showMessage(this, "Sorry", "Please Check your internet connection and try again") {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole page from articleData, reading the article object and its content array,
     * an array of small objects each keyed by the kind of block it holds. It is called after the
     * fetch, from onResume and after every font-size change, so it has to start from an empty
     * layout each time.
     */
    private fun parseArticle() {
        // When offline, nothing is read or cleared; views already on screen stay and only the
        // dialog below is shown.
        if (app.isDeviceOnline()) {
            var article = articleData.getJSONObject("article")
            var articleContentArray = article.getJSONArray("content")
            val textSize = app.getArticleViewFontSize()
            // Clearing first keeps a re-render, for example after the text-size menu, from
            // appending a second copy of the article.
            if (article_view_root_layout.childCount > 0)
                article_view_root_layout.removeAllViews()

            // Locates the first block that carries a title key; null means the article has no
            // title block and no title view is added.
            var contentIndex = getContentIndex(articleContentArray, "title")

            //Title
            if (contentIndex != null) {
                articleTitle = articleContentArray.getJSONObject(contentIndex).getString("title")
                view = layoutInflater.inflate(R.layout.view_article_view_title, article_view_root_layout, false)
                view.view_article_view_title_txt.text = articleTitle
                // getTextSize returns pixels while the textSize setter takes sp, so the size is
                // converted to sp before the offset is added; otherwise the offset would be
                // applied to a pixel number.
                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_title_txt.textSize)
                view.view_article_view_title_txt.textSize = viewArticleDefaultFontSize + textSize
                article_view_root_layout.addView(view)
            }

            //banner image
            var bannerUrl = article.getString("banner_url")
            // An empty banner_url means no banner. The description text is hidden for the banner,
            // but it is still resized so the view matches the other images.
            if (bannerUrl.isNotEmpty()) {
                view = layoutInflater.inflate(R.layout.view_article_view_image, article_view_root_layout, false)
                view.view_article_view_img_desc_txt.visibility = View.GONE
                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_img_desc_txt.textSize)
                view.view_article_view_img_desc_txt.textSize = viewArticleDefaultFontSize + textSize
                // banner_url is a relative path appended to the fixed image base.
                val uri = "https://cdn.articles.example/articles/ta/" + bannerUrl
                showImage(this, uri, view.view_article_view_image_img)
                article_view_root_layout.addView(view)
            }

            //author image, author name, date
            view = layoutInflater.inflate(R.layout.view_article_view_author_date, article_view_root_layout, false)
            // The author row is inflated and added in every case, but the name and date are filled
            // only when a block with author_name exists; the image and the click handler are set
            // up either way.
            contentIndex = getContentIndex(articleContentArray, "author_name")
            if (contentIndex != null) {
                view.view_article_view_author_name_txt.text = articleContentArray.getJSONObject(contentIndex).getString("author_name")
                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_author_name_txt.textSize)
                view.view_article_view_author_name_txt.textSize = viewArticleDefaultFontSize + textSize
                // parse(String) reads from the start of the text and does not need to consume all
                // of it, so a createdAt with a time after the year-month-day part still parses;
                // text that does not start in that form throws ParseException.
                val displayStringFormat = SimpleDateFormat("yyyy-MM-dd")
                val displayString = article.getString("createdAt")
                val showDate = displayStringFormat.parse(displayString)
                view.view_article_view_date.text = showDate?.displayStringWithSlash
                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_date.textSize)
                view.view_article_view_date.textSize = viewArticleDefaultFontSize + textSize
            }
            // The author image URL is built from author_id plus a .png suffix; getInt throws when
            // the article has no author_id.
            val uri = "https://cdn.articles.example/articles/author_image/" + article.getInt("author_id") + ".png"
            showImage(this, uri, view.view_article_view_author_img)
            // Opens the article list filtered by this author, passing ArticleType.Type9 as the
            // list type.
            view.view_author_layout.setOnClickListener {
                val intent = Intent(this, ArticlesListActivity::class.java)
                intent.putExtra("AUTHOR_ID", article.getInt("author_id"))
                intent.putExtra("TYPE", ArticleType.Type9.value)
                startActivity(intent)
            }

            article_view_root_layout.addView(view)

            // Content

            for (singleContent in 0 until articleContentArray.length()) {
                val content = articleContentArray.getJSONObject(singleContent)
                for (key in content.keys()) {
                    when (key) {

                        "sub_title" -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_subtitle, article_view_root_layout, false)
                            view.view_article_view_subtitle_txt.text = content.getString("sub_title")
                            viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_subtitle_txt.textSize)
                            view.view_article_view_subtitle_txt.textSize = viewArticleDefaultFontSize + textSize
                            article_view_root_layout.addView(view)
                        }

                        "para" -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_paragraph, article_view_root_layout, false)
                            view.view_article_view_paragraph_txt.text = content.getString("para")
                            viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_paragraph_txt.textSize)
                            view.view_article_view_paragraph_txt.textSize = viewArticleDefaultFontSize + textSize
                            article_view_root_layout.addView(view)
                        }

                        "quote" -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_quote, article_view_root_layout, false)
                            view.view_article_view_quote_txt.text = "\"" + content.getString("quote") + "\""
                            viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_quote_txt.textSize)
                            view.view_article_view_quote_txt.textSize = viewArticleDefaultFontSize + textSize
                            article_view_root_layout.addView(view)
                        }

                        "img_url" -> {
                            // An img_url block must also carry img_desc, since getString throws
                            // when it is missing; an empty description hides the caption instead
                            // of showing a blank line.
                            view = layoutInflater.inflate(R.layout.view_article_view_image, article_view_root_layout, false)
                            val myUri = "https://cdn.articles.example/articles/ta/" + content.getString("img_url")
                            showImage(this, myUri, view.view_article_view_image_img)
                            val desc = content.getString("img_desc")
                            if (desc.isEmpty())
                                view.view_article_view_img_desc_txt.visibility = View.GONE
                            else {
                                view.view_article_view_img_desc_txt.text = desc
                                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_img_desc_txt.textSize)
                                view.view_article_view_img_desc_txt.textSize = viewArticleDefaultFontSize + textSize
                            }
                            article_view_root_layout.addView(view)
                        }
                    }
                }
                // Reached once per content block, and each call installs the same toolbar and up
                // arrow again; with an empty content array this loop never calls it.
                setupActionBar()
            }

            // Tags

            contentIndex = getContentIndex(articleContentArray, "tag_names")

            // Tag rows are added only when tag_names is non-empty and article.tag_ids has the same
            // non-zero length, because names and ids are paired by position.
            if (contentIndex != null) {
                val tagNames = articleContentArray.getJSONObject(contentIndex)
                var stringArray = tagNames.getStringArray("tag_names")
                if (stringArray.isNotEmpty()) {
                    val tagIds = article.getJSONArray("tag_ids").intArray()
                    if (tagIds.isNotEmpty() && stringArray.size == tagIds.size) {
                        // divideTags returns rows of up to three name and id triples; unused slots
                        // have an empty name and id -1.
                        val listOfTags = divideTags(stringArray, tagIds)
                        for (row in 0 until listOfTags.size) {
                            view = layoutInflater.inflate(R.layout.view_article_view_tag3, article_view_root_layout, false)
                            val firstTag = view.findViewById<TextView>(R.id.view_article_tag1_txt)
                            val secondTag = view.findViewById<TextView>(R.id.view_article_tag2_txt)
                            val thirdTag = view.findViewById<TextView>(R.id.view_article_tag3_txt)
                            // Slots with empty names are left as the layout defines them, and get
                            // no text or click handler.
                            if (listOfTags[row].first.first.isNotEmpty()) {
                                firstTag.visibility = View.VISIBLE
                                firstTag.text = listOfTags[row].first.first
                                // The tag id is stored on the view and cast back to Int when
                                // clicked, which holds because the ids come from an Int array.
                                firstTag.tag = listOfTags[row].second.first
                                firstTag.setOnClickListener { tagClicked(firstTag.tag as Int) }
                            }
                            if (listOfTags[row].first.second.isNotEmpty()) {
                                secondTag.visibility = View.VISIBLE
                                secondTag.text = listOfTags[row].first.second
                                secondTag.tag = listOfTags[row].second.second
                                secondTag.setOnClickListener { tagClicked(secondTag.tag as Int) }
                            }
                            if (listOfTags[row].first.third.isNotEmpty()) {
                                thirdTag.visibility = View.VISIBLE
                                thirdTag.text = listOfTags[row].first.third
                                thirdTag.tag = listOfTags[row].second.third
                                thirdTag.setOnClickListener { tagClicked(thirdTag.tag as Int) }
                            }
                            article_view_root_layout.addView(view)
                        }
                    }
                }
            }

            // like dislike

            view = layoutInflater.inflate(R.layout.view_article_view_like, article_view_root_layout, false)
            article_view_root_layout.addView(view)

            // Counts missing from the article are shown as 0.
            view.view_article_view_like_text.text = if (article.has("likes")) article.getInt("likes").toString() else "0"
            view.view_article_view_dislike_text.text = if (article.has("dislikes")) article.getInt("dislikes").toString() else "0"
            view.view_article_view_count_txt.text = if (article.has("viewed")) article.getInt("viewed").toString() else "0"

            // Liked ids are one string joined with ~~; splitting and matching whole entries means
            // article 4 does not match a stored 40.
            app.getLikedArticles()?.let {
                var likedArticlesArray = app.getLikedArticles()?.split("~~")
                if (likedArticlesArray!!.contains(articleId.toString())) {
                    // Marks like as chosen and dims dislike; the same helper is used with the
                    // roles swapped for dislike.
                    handleLikeDislikebutton(view.view_article_view_like_btn, view.view_article_view_dislike_btn, R.drawable.article_like_selected)
                }
            }
            app.getDisLikedArticles()?.let {
                var likedArticlesArray = app.getDisLikedArticles()?.split("~~")
                if (likedArticlesArray!!.contains(articleId.toString())) {
                    handleLikeDislikebutton(view.view_article_view_dislike_btn, view.view_article_view_like_btn, R.drawable.article_dislike_selected)
                }
            }

            // the click handlers look the buttons up on the activity, as "view" is reassigned below
            view.view_article_view_like_btn.setOnClickListener {
                // A like is refused when the id is already in the disliked list, so one article
                // cannot hold both marks.
                if (app.getDisLikedArticles() != null) {
                    val unLikedArticlesArray = app.getDisLikedArticles()?.split("~~")
                    if (unLikedArticlesArray!!.contains(articleId.toString())) {
                        showMessage(this, "Kurippu", "You have already disliked this article") {
                        }
                        return@setOnClickListener
                    }
                }
                val likedArticles = app.getLikedArticles()
                val likedArticlesArray = app.getLikedArticles()?.split("~~")
                if (!likedArticlesArray?.contains(articleId.toString())!!) {
                    // The new id is joined onto the stored string, so "12" becomes "12~~40" for
                    // article 40.
                    app.setLikedArticles(if (likedArticlesArray.isEmpty()) articleId.toString()
                    else "$likedArticles~~$articleId")
                    handleLikeDislikebutton(view_article_view_like_btn, view_article_view_dislike_btn, R.drawable.article_like_selected)
                    val likeArticle = JSONObject()
                        .put("id", articleId)
                    httpPostJSON(this, "http://api.articles.example/articles/liked", likeArticle) { _, _, _, _ -> }
                    // Shows the count from the loaded article plus one; it is not re-read from the
                    // server, and a later re-render shows the loaded count again.
                    view_article_view_like_text.text = (article.optInt("likes") + 1).toString()
                } else {
                    showMessage(this, "Kurippu", "You have already liked this article") {
                    }
                }
            }

            // Mirrors the like handler with the lists swapped: refused when already liked,
            // otherwise the id is appended to the disliked list, posted, and the count shown is
            // the loaded value plus one.
            view.view_article_view_dislike_btn.setOnClickListener {
                if (app.getLikedArticles() != null) {
                    val likedArticlesArray = app.getLikedArticles()?.split("~~")
                    if (likedArticlesArray!!.contains(articleId.toString())) {
                        showMessage(this, "Kurippu", "You have already liked this article") {
                        }
                        return@setOnClickListener
                    }
                }

                val disLikedArticles = app.getDisLikedArticles()
                val disLikedArticlesArray = app.getDisLikedArticles()?.split("~~")
                if (!disLikedArticlesArray?.contains(articleId.toString())!!) {
                    app.setDisLikedArticles(if (disLikedArticlesArray.isEmpty()) articleId.toString()
                    else "$disLikedArticles~~$articleId")
                    handleLikeDislikebutton(view_article_view_dislike_btn, view_article_view_like_btn, R.drawable.article_dislike_selected)
                    val dislikeArticle = JSONObject()
                        .put("id", articleId)
                    httpPostJSON(this, "http://api.articles.example/articles/disliked", dislikeArticle) { _, _, _, _ -> }
                    view_article_view_dislike_text.text = (article.optInt("dislikes") + 1).toString()
                } else {
                    showMessage(this, "Kurippu", "You have already disliked this article") {
                    }
                }
            }

            //Share

            view.view_article_view_share_img.setOnClickListener {
                // Shares a link that carries only the article id.
                shareText("http://api.articles.example/articles-share/view?id=$articleId")
            }

            // Related

            contentIndex = getContentIndex(articleContentArray, "relevance")

            // The related list is added only when the relevance array has at least one entry.
            if (contentIndex != null) {
                val jsonRelevance = articleContentArray.getJSONObject(contentIndex)
                val jsonRelevanceArray = jsonRelevance.getJSONArray("relevance")
                if (jsonRelevanceArray.length() > 0) {
                    view = layoutInflater.inflate(R.layout.view_article_view_related, article_view_root_layout, false)
                    // The adapter gets the application context and this activity as its delegate,
                    // which routes taps to articleClicked.
                    val articleViewRelatedAdapter = ArticleViewRelatedAdapter(this.applicationContext, jsonRelevanceArray, this)
                    view.view_article_view_related_rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    view.view_article_view_related_rv.adapter = articleViewRelatedAdapter
                    // Draws a vertical divider between items; the snap helper then settles
                    // scrolling on a single item.
                    view.view_article_view_related_rv.addItemDecoration(ArticleViewRelatedRvItemDecorator(this.applicationContext))
                    val snapHelper = LinearSnapHelper()
                    snapHelper.attachToRecyclerView(view.view_article_view_related_rv)
                    article_view_root_layout.addView(view)
                }
            }
        } else {
            // Shown through runOnUiThread because parseArticle can be entered from the network
            // callback.
            runOnUiThread {
                showMessage(this, "Sorry!", "Please check your internet connection!") {
                }
            }
        }
    }

    /**
     * Sets the chosen icon on the first button and dims the second to half opacity; nothing here
     * restores the other button, so the state lasts until the next re-render inflates fresh views.
     */
    private fun handleLikeDislikebutton(primaryImageView: ImageView, secondaryImageView: ImageView, image: Int) {
        primaryImageView.setImageResource(image)
        secondaryImageView.alpha = 0.5f
    }

    /**
     * Linear scan that returns the index of the first block containing the key, or null when none
     * does; later blocks with the same key are not seen.
     */
    private fun getContentIndex(articleContentArray: JSONArray, key: String): Int? {
        for (i in 0 until articleContentArray.length()) {
            if (articleContentArray.getJSONObject(i).has(key)) {
                return i
            }
        }
        return null
    }

    /**
     * Puts the layout's toolbar in place as the action bar with only the up arrow showing, tinted
     * black with SRC_ATOP so the arrow keeps its shape but takes the color.
     */
    private fun setupActionBar() {
        setSupportActionBar(findViewById(R.id.view_article_view_tool_bar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
        val color = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorBlack), PorterDuff.Mode.SRC_ATOP)
        upArrow?.colorFilter = color
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    /**
     * Starts a new instance on top of this one, so pressing back returns to the current article.
     */
    override fun articleClicked(id: Int) {
        val intent = Intent(this, ArticleViewActivity::class.java)
        intent.putExtra("ARTICLE_ID", id)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val favouriteMenuItem = menu.findItem(R.id.menu_article_view_favourites)
        val favoriteArticles = app.favoriteArticles
        // The entry is id~~title~~short_desc~~thumbnail_url; it must be built the same way as in
        // setFavouriteIcon, or the stored favourite will not be recognised.
        favouriteMenuItem.icon = if (favoriteArticles.contains("$articleId~~" + articleData.getJSONObject("article").getString("title") + "~~"
                        + articleData.getJSONObject("article").getString("short_desc") + "~~"
                        + articleData.getJSONObject("article").getString("thumbnail_url")))
            ContextCompat.getDrawable(this, R.drawable.favorite_selected)
        else
            ContextCompat.getDrawable(this, R.drawable.favorite_default)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // The up arrow closes this screen.
            finish()
            true
        }

        R.id.menu_article_view_favourites -> {
            setFavouriteIcon(item)
            true
        }

        // Cycles the offset in steps of 2: -4, -2, 0, 2, 4, then back to -4. The value is saved
        // before the page is rebuilt, so parseArticle reads the new offset.
        R.id.menu_article_view_text_size -> {
            var textSize = app.getArticleViewFontSize()
            if (textSize >= -4 && textSize < 4) {
                textSize += 2f
            } else if (textSize == 4f) {
                textSize = -4f
            }
            app.saveArticleViewFontSize(textSize)
            parseArticle()
            super.onOptionsItemSelected(item)
        }

        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Toggles the current article in app.favoriteArticles using the same entry format as
     * onPrepareOptionsMenu, swaps the icon to match and saves the set afterwards in both cases.
     */
    private fun setFavouriteIcon(item: MenuItem) {
        //favourite icon selected
        //put articleId and put in favorite articles string - split used for un parsing
        val currentArticle = "$articleId~~" + articleData.getJSONObject("article").getString("title") + "~~" + articleData.getJSONObject("article").getString("short_desc") + "~~" + articleData.getJSONObject("article").getString("thumbnail_url")
        var selectedItem = app.favoriteArticles.contains(currentArticle)
        if (selectedItem) item.icon = ContextCompat.getDrawable(this, R.drawable.favorite_selected)
        selectedItem = !selectedItem

        item.icon = if (selectedItem) ContextCompat.getDrawable(this, R.drawable.favorite_selected) else ContextCompat.getDrawable(this, R.drawable.favorite_default)
        // Adding a favourite also posts the id to the same endpoint the like button uses; removing
        // posts nothing.
        if (selectedItem) {
            var likeArticle = JSONObject()
                .put("id", articleId)
            httpPostJSON(this, "http://api.articles.example/articles/liked", likeArticle) { _, _, _, _ -> }
            app.favoriteArticles.add("$articleId~~" + articleData.getJSONObject("article").getString("title") + "~~" + articleData.getJSONObject("article").getString("short_desc") + "~~" + articleData.getJSONObject("article").getString("thumbnail_url"))
        } else {
            app.favoriteArticles.remove("$articleId~~" + articleData.getJSONObject("article").getString("title") + "~~" + articleData.getJSONObject("article").getString("short_desc") + "~~" + articleData.getJSONObject("article").getString("thumbnail_url"))
        }
        app.saveFavoriteArticles()
    }

    override fun onPause() {
        super.onPause()
        // Set after super so the fetch callback holds back rendering and dialogs from this point
        // on.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Builds the page here only when data has arrived but nothing has been rendered yet, which
        // happens when the reply came in while paused.
        if (::articleData.isInitialized && article_view_root_layout.childCount == 0) parseArticle()
    }

    /**
     * Nested, not inner, so it holds no reference to the activity; only the context passed in is
     * used to read the divider.
     */
    class ArticleViewRelatedRvItemDecorator(applicationContext: Context) : RecyclerView.ItemDecoration() {
        private val divider = intArrayOf(android.R.attr.divider)
        private var mDivider: Drawable

        init {
            // Reads android:divider from the ArticleView style; the !! means that style must
            // provide a divider drawable or construction throws.
            val styledAttributes = applicationContext.obtainStyledAttributes(R.style.ArticleView, divider)
            mDivider = styledAttributes.getDrawable(0)!!
            styledAttributes.recycle()
        }

        /**
         * Draws underneath the item views on each RecyclerView draw pass.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView) {
            drawVerticleLine(c, parent)
        }

        private fun drawVerticleLine(canvas: Canvas, parent: RecyclerView) {

            val parentTop = parent.paddingTop
            val parentBottom = parent.height - parent.paddingBottom

            // Stops one short of the last child, so four visible items get three dividers. Each
            // divider starts at the child's right edge plus its right margin, is as wide as the
            // drawable's intrinsic width and spans the padded height.
            val childCount = parent.childCount - 1
            for (i in 0 until childCount) {
                val viewChild = parent.getChildAt(i)
                val viewParams = viewChild.layoutParams as RecyclerView.LayoutParams

                val left = viewChild.right + viewParams.rightMargin
                val right = left + mDivider.intrinsicWidth
                mDivider.setBounds(left, parentTop, right, parentBottom)
                mDivider.draw(canvas)
            }
        }
    }

    /**
     * Packs tags greedily into rows of at most three, comparing the summed measured text widths
     * against the usable screen width. With a width of 336 and tags measuring 120, 130 and 100,
     * three give 350, which does not fit, so the row takes two and the next row starts at the
     * third tag.
     */
    private fun divideTags(tags: Array<String>, tagIds: Array<Int>): MutableList<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        val tagsList = mutableListOf<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>>()
        var screenWidth: Float

        val metrics = DisplayMetrics()
        // API 30 and later read the activity's display real metrics; older versions use the
        // deprecated default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        screenWidth = metrics.widthPixels.toFloat()
        // Subtracts 24dp in pixels, then converts the width by scaledDensity. With 1080 px at
        // scaledDensity 3 and density 3, this gives (1080 - 72) / 3 = 336.
        screenWidth = (screenWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, resources.displayMetrics)) / resources.displayMetrics.scaledDensity
        // With an empty tag list the do block runs once, matches no branch and the loop ends,
        // giving an empty list.
        var index = 0
        do {
            // Measures with a plain Paint at text size 18 rather than with the tag TextViews' own
            // font, so the widths are estimates.
            val paint = Paint()
            paint.textSize = 18F
            val rem = tags.size - index
            if (rem >= 3) {
                val usingWidth = paint.measureText(tags[index]) + paint.measureText(tags[index + 1]) + paint.measureText(tags[index + 2])
                if (usingWidth < screenWidth) {
                    tagsList.add(Pair(Triple(tags[index], tags[index + 1], tags[index + 2]), Triple(tagIds[index], tagIds[index + 1], tagIds[index + 2])))
                    index += 3
                } else {
                    if (paint.measureText(tags[index]) + paint.measureText(tags[index + 1]) < screenWidth) {
                        tagsList.add(Pair(Triple(tags[index], tags[index + 1], ""), Triple(tagIds[index], tagIds[index + 1], -1)))
                        index += 2
                    } else {
                        // A tag too wide even alone still gets its own row, so index moves forward
                        // by at least one on every pass and the loop ends.
                        tagsList.add(Pair(Triple(tags[index], "", ""), Triple(tagIds[index], -1, -1)))
                        index += 1
                    }
                }
            } else if (rem == 2) {
                if (paint.measureText(tags[index]) + paint.measureText(tags[index + 1]) < screenWidth) {
                    tagsList.add(Pair(Triple(tags[index], tags[index + 1], ""), Triple(tagIds[index], tagIds[index + 1], -1)))
                    index += 2
                } else {
                    tagsList.add(Pair(Triple(tags[index], "", ""), Triple(tagIds[index], -1, -1)))
                    index += 1
                }
            } else if (rem == 1) {
                tagsList.add(Pair(Triple(tags[index], "", ""), Triple(tagIds[index], -1, -1)))
                index += 1
            }
        } while (index < tags.size)
        return tagsList
    }

    /**
     * Opens the article list filtered by the tapped tag id, passing ArticleType.Type6 as the list
     * type.
     */
    private fun tagClicked(tagId: Int) {
        val intent = Intent(this, ArticlesListActivity::class.java)
        intent.putExtra("CATEGORY_ID", tagId)
        intent.putExtra("TYPE", ArticleType.Type6.value)
        startActivity(intent)
    }

    override fun onBackPressed() {
        val bannerAdIntent = Intent()
        // The result code is set before finish so the calling screen receives it, along with an
        // empty intent.
        setResult(this.loadInterstitialAd, bannerAdIntent)
        finish()
        super.onBackPressed()
    }
}
