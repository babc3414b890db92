/*
 * Holds fixed base URLs for the API server, article list, content host, article images and audio
 * files; those ending in a slash are prefixes meant to have a path appended.
 */
package com.sylanix.tamil.apps.beauty.tips

object  AppConstants {
    const val ServerURL: String = "http://api.tips-server.example"
    const val ArticlesUrl: String = "http://api.tips-server.example/articles/"

    const val ContentURL = "https://content.tips-cdn.example"
    const val ArticleImagesUrl = "https://media.tips-cdn.example/articles/"
    const val audioUrl = "https://media.tips-cdn.example/audio-book/"
    const val audioArticleUrl = "https://media.tips-cdn.example/audio-book/"
}
