/*
 * Callback receiving a list position and the play-or-pause ImageView for that row.
 */
package com.sylanix.tamil.apps.beauty.tips.articles.delegates

import android.widget.ImageView

interface MediaPlayerDelegate {
    fun onPlay(position: Int, playOrPauseButtonImageView: ImageView)
}
