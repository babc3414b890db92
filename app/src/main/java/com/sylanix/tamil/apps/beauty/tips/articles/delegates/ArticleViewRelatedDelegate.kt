/*
 * Callback for opening a related article identified by its integer id.
 */
package com.sylanix.tamil.apps.beauty.tips.articles.delegates

interface ArticleViewRelatedDelegate {
    fun articleClicked(id: Int)
}
