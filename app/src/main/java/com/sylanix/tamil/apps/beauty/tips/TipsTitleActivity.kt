/*
 * Shows a list of tip titles passed in through the launching Intent, with an image on each row
 * chosen by menu category, and opens a screen for the row that is tapped. onCreate reads the
 * extras and picks the image folder from MENU_POSITION. It then builds an inline adapter and a
 * click listener that both capture titleList, indicesList and menuPosition, so these lists are
 * matched up by row position. A banner is shown only while the application object reports that ads
 * are not removed.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

class TipsTitleActivity : AppCompatActivity() {
    private var imagePath = ""
    /**
     * Read from the "FILE_NAME" extra and forwarded unchanged to the detail screen under the key
     * "fileName".
     */
    private var fileName: String? = ""
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var app: BeautyTipsApplication
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips_title)
        app = application as BeautyTipsApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if (!app.adsRemoved) {
            showBanner(this, findViewById<LinearLayout>(R.id.tips_ad_banner))
        }

        fileName = intent.getStringExtra("FILE_NAME")
        val indicesList = intent.getStringArrayListExtra("INDICES_LIST")
        val titleList = intent.getStringArrayListExtra("TITLE_LIST")
        // When MENU_POSITION is absent this gives 0, so the list falls back to the parts image
        // folder.
        val menuPosition = intent.getIntExtra("MENU_POSITION", 0)
        // Folder prefix used for row images; for example, menu position 2 gives "things_images/".
        // Any value outside 0 to 3 leaves the prefix empty, so a row path becomes just "N.jpg".
        imagePath = when (menuPosition) {
            //parts
            0 -> "parts_images/"
            //problems
            1 -> "problems_images/"
            //things
            2 -> "things_images/"
            //articles
            3 -> "articles_images/"
            else -> ""
        }

        val launchSearchBtn = findViewById<ImageView>(R.id.launchSearch)
        launchSearchBtn.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        val tipsList = findViewById<ListView>(R.id.tip_detail_list)
        tipsList.adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                // The row count is the number of titles, so the TITLE_LIST extra must be present
                // before the list is bound.
                return titleList!!.size
            }

            override fun getItem(position: Int): Any {
                return titleList!![position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view: View
                val holder: ViewHolder
                // A new row is inflated only when there is no recycled view; its holder is stored
                // in the tag, so recycled rows skip the findViewById lookups.
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.fragment_search, parent, false)
                    holder = ViewHolder()
                    holder.titleText = view.findViewById(R.id.search_item_txt)
                    holder.titleImage = view.findViewById(R.id.search_item_img)
                    view.tag = holder
                } else {
                    view = convertView
                    holder = convertView.tag as ViewHolder
                }
                // Non-article images are numbered from 1 by row, so row 0 in the parts menu loads
                // "parts_images/1.jpg".
                if (menuPosition != 3) {
                    setImage(
                        this@TipsTitleActivity,
                        imagePath + (position + 1) + ".jpg",
                        holder.titleImage,
                        titleList!![position]
                    )
                } else {
                    // articles are named after their index entries
                    setImage(
                        this@TipsTitleActivity,
                        indicesList!![position] + ".jpg",
                        holder.titleImage,
                        titleList!![position]
                    )
                }
                if (holder.titleText != null) {
                    holder.titleText!!.text = titleList!![position]
                }
                return view
            }

            // Caches the title and image views of one row, kept in that row's tag.
            inner class ViewHolder {
                var titleText: TextView? = null
                var titleImage: ImageView? = null
            }
        }
        tipsList.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, clickedPosition, _ ->
                if (menuPosition == 3) {
                    Log.e(WHILOGS, "article~$clickedPosition")
                    sendFirebaseEvent(
                        firebaseAnalytics,
                        "article~$clickedPosition"
                    )
                    val intent = Intent(this@TipsTitleActivity, HTMLActivity::class.java)
                    intent.putExtra("HTML_URL", "article${clickedPosition + 1}")
                    startActivity(intent)
                } else {
                    // For other menus, the event text is built from the tapped title.
                    Log.e(WHILOGS, "${titleList!![clickedPosition]})")
                    sendFirebaseEvent(
                        firebaseAnalytics,
                        "${titleList[clickedPosition]})"
                    )
                    val intent =
                        Intent(this@TipsTitleActivity, TipsDetailActivity::class.java)
                    // The detail screen gets the row's index entry, the file name, the 0-based
                    // position and the menu position, so it can find the same tip.
                    intent.putExtra("INDICES", indicesList!![clickedPosition])
                    intent.putExtra("fileName", fileName)
                    intent.putExtra("POSITION", clickedPosition)
                    intent.putExtra("MENU_POSITION", menuPosition)
                    startActivity(intent)
                }
            }
    }
}
