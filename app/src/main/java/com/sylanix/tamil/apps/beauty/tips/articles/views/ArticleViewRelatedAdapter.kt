/*
 * Binds each JSON object of the given array to one recycler row. The row shows the object's title
 * and a thumbnail loaded through the shared image loader from a fixed base plus the entry's
 * thumbnail_url. A tap reports the entry's id to the delegate. The row count follows the array's
 * length, and the entries are read from the held array on every bind.
 */
package com.sylanix.tamil.apps.beauty.tips.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.tamil.apps.beauty.tips.R
import com.sylanix.tamil.apps.beauty.tips.articles.delegates.ArticleViewRelatedDelegate
import org.json.JSONArray

/**
 * One row per entry of an article array ({"id", "title", "thumbnail_url"}); a tap passes the
 * entry's id to the delegate.
 */
class ArticleViewRelatedAdapter(
    private val context: Context,
    private val articles: JSONArray,
    private val delegate: ArticleViewRelatedDelegate
) : RecyclerView.Adapter<ArticleViewRelatedAdapter.ViewHolder>() {

    /**
     * Looks up the two views once per inflated row, so a rebind only sets their content.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.related_item_img)
        val title: TextView = view.findViewById(R.id.related_item_title_txt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_article_related_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val article = articles.getJSONObject(position)
        holder.title.text = article.getString("title")
        val imageLoader = ImageLoader.getInstance()
        // The image loader is a process-wide singleton: the first bind initialises it with the
        // default configuration, and later binds skip this step.
        if (!imageLoader.isInited) imageLoader.init(ImageLoaderConfiguration.createDefault(context))
        imageLoader.displayImage("https://cdn.articles.example/articles/ta/" + article.getString("thumbnail_url"), holder.image)
        // The click reads the id from the entry captured for this position, so a missing id throws
        // when the row is tapped, not when it is bound.
        holder.itemView.setOnClickListener { delegate.articleClicked(article.getInt("id")) }
    }

    override fun getItemCount() = articles.length()
}
