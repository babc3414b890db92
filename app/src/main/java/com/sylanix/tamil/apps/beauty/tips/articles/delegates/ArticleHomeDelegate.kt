/*
 * Callback for opening an article by id, search string and type.
 */
package com.sylanix.tamil.apps.beauty.tips.articles.delegates

import com.sylanix.tamil.apps.beauty.tips.ArticleType

interface ArticleHomeDelegate {
    fun articleClicked(id: Int, searchString: String, type: ArticleType)
}
