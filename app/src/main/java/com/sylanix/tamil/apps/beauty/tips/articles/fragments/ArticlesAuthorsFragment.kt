/*
 * Fetches a JSON list of authors over HTTP when the view is created and shows them in a
 * RecyclerView whose rows load each author's image, name and title. Tapping a row launches
 * ArticlesListActivity with the author's id and ArticleType.Type9 through an activity-result
 * launcher. The result of that activity is passed to the host ArticlesHomeActivity's
 * showArticleAd. The isPaused flag, set in onPause and cleared in onResume, makes the HTTP
 * callback drop responses that arrive while the fragment is paused. onStart clears the
 * application's article-viewed flag using the app reference that onCreateView assigns.
 */
package com.sylanix.tamil.apps.beauty.tips.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.tamil.apps.beauty.tips.ArticleType
import com.sylanix.tamil.apps.beauty.tips.BeautyTipsApplication
import com.sylanix.tamil.apps.beauty.tips.R
import com.sylanix.tamil.apps.beauty.tips.articles.ArticlesHomeActivity
import com.sylanix.tamil.apps.beauty.tips.articles.ArticlesListActivity
import com.sylanix.tamil.apps.beauty.tips.httpGetJSON
import com.sylanix.tamil.apps.beauty.tips.showImage

class ArticlesAuthorsFragment : Fragment() {

    private lateinit var app: BeautyTipsApplication
    private lateinit var rootView: View

    private lateinit var authorsRecyclerView: RecyclerView
    var isPaused = false

    companion object {
        fun newInstance() = ArticlesAuthorsFragment()
    }


    /**
     * The holder keeps the whole authors list so the click listener can look up the tapped author
     * by its position when the tap happens, not when the row is bound.
     */
    private class ArticlesAuthorsViewHolder(
        rootView: View,
        authors: List<Triple<Int, String, String>>,
        startActivityForResult: ActivityResultLauncher<Intent>,
        activity: FragmentActivity
    ) : RecyclerView.ViewHolder(rootView) {

        var authorImageView: ImageView = rootView.findViewById(R.id.view_article_view_author_img)
        var authorNameTxt: TextView = rootView.findViewById(R.id.view_article_view_author_name_txt)
        var authorDescTxt: TextView =
            rootView.findViewById(R.id.view_article_view_author_designation_txt)

        init {
            rootView.setOnClickListener {
                val intent = Intent(activity, ArticlesListActivity::class.java);
                intent.putExtra("AUTHOR_ID", authors[adapterPosition].first)
                intent.putExtra("TYPE", ArticleType.Type9.value)
                startActivityForResult.launch(intent)
            }
        }

        fun setAuthor(author: Triple<Int, String, String>, activity: FragmentActivity) {
            // The image path ends in the author id plus ".png", so an author with id 7 loads
            // "7.png".
            showImage(
                activity,
                "https://cdn.tips-app.example/articles/author_image/${author.first}.png",
                authorImageView
            )
            authorNameTxt.text = author.second
            authorDescTxt.text = author.third
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_articles_authors, container, false)
        authorsRecyclerView = rootView.findViewById(R.id.fragment_articles_authors_list)

        // A local copy lets the null check smart-cast to non-null, and the HTTP callback reuses
        // that same reference.
        val activity = activity;
        if (activity != null) {

            app = activity.application as BeautyTipsApplication

            // The HTTP callback fills this list and then passes it to showAuthors, and the adapter
            // reads this same list.
            val authorsList = ArrayList<Triple<Int, String, String>>()

            httpGetJSON(
                activity,
                "http://api.tips-app.example/articles/authors"
            ) { success, responseCode, jsonObject, jsonArray ->
                // ignore responses that arrive while the fragment is paused
                if (!isPaused && success && responseCode == 200 && jsonObject != null && jsonObject.length() > 0) {
                    // Each entry must contain "id", "name" and "title". getJSONArray, getInt and
                    // getString throw JSONException when a key is missing.
                    val authors = jsonObject.getJSONArray("authors")
                    for (i in 0 until authors.length()) {
                        authorsList.add(
                            Triple(
                                authors.getJSONObject(i).getInt("id"),
                                authors.getJSONObject(i).getString("name"),
                                authors.getJSONObject(i).getString("title")
                            )
                        )
                    }
                    // The adapter is attached only after the whole array is parsed. On a failed
                    // request, a non-200 code or an empty object, no adapter is set and the list
                    // stays blank.
                    showAuthors(activity, authorsList)
                }
            }

        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, including when the fragment becomes visible again after
        // ArticlesListActivity returns.
        app.setArticleViewed(false)
    }

    /**
     * The launcher is registered in a property initializer, so registration happens while the
     * fragment is constructed, before it is created, as the Activity Result API requires. Every
     * result is forwarded regardless of its result code. The cast expects the host activity to be
     * ArticlesHomeActivity.
     */
    private val startActivityForResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            (activity as ArticlesHomeActivity).showArticleAd(result)
        }


    private fun showAuthors(
        activity: FragmentActivity,
        authorsList: List<Triple<Int, String, String>>
    ) {

        // Each call replaces any previous adapter. The row count and the row contents both come
        // from authorsList.
        authorsRecyclerView.adapter =
            object : RecyclerView.Adapter<ArticlesAuthorsViewHolder>() {

                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): ArticlesAuthorsViewHolder {
                    // Every holder shares the same list, launcher and activity. Only the bound
                    // author differs from row to row.
                    return ArticlesAuthorsViewHolder(
                        LayoutInflater.from(context).inflate(
                            R.layout.view_articles_authors,
                            parent, false
                        ),
                        authorsList,
                        startActivityForResult,
                        activity
                    )
                }

                override fun onBindViewHolder(
                    holder: ArticlesAuthorsViewHolder,
                    position: Int
                ) {
                    holder.setAuthor(authorsList[position], activity)
                }

                override fun getItemCount(): Int {
                    return authorsList.size
                }
            }

    }


    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

}
