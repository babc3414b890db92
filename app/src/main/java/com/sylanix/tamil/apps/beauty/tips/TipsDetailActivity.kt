/*
 * Shows a list of beauty tips picked out of a bundled JSON asset by the array indices passed in
 * the launching intent, and lets the user share any tip as text or as an image. onCreate reads the
 * extras and queues fetchTips, which fills tipsData and then builds the list. Tapping a row opens
 * a ShareDialog whose two callbacks go to textShareHandler or shareImageHandler. Both handlers use
 * the row position as an index into tipsData, which is in the same order as the adapter.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.sylanix.tamil.apps.beauty.tips.dialog.ShareDialog

import org.json.JSONArray

import java.util.Random

class TipsDetailActivity : AppCompatActivity() {
    private var tipsTitleIndex = 0
    /**
     * Holds the JSON array indices of the tips to show, parsed from the INDICES extra.
     */
    private lateinit var tipIndices: Array<Int>
    private val app by lazy { application as BeautyTipsApplication }
    val tipsData = mutableListOf<Tips>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips_detail)
        // For example, "3, 7" selects entries 3 and 7 of the asset array.
        tipIndices = splitIntValues(intent.getStringExtra("INDICES"), ", ")
        // Defaults to -1 when the extra is absent and is only forwarded to ShareImageActivity.
        tipsTitleIndex = intent.getIntExtra("POSITION", -1)
        if (!app.adsRemoved) {
            val adLayout = findViewById<LinearLayout>(R.id.tip_detail_ad_banner)
            showBanner(this, adLayout)
        }

        // With no indices, the list never gets an adapter and stays blank.
        if (tipIndices.isNotEmpty())
            fetchTips()
        // The toolbar button only shows a hint, because sharing starts from tapping a row.
        findViewById<ImageView>(R.id.tip_share_btn).setOnClickListener {
            showMessageDialog("Share", "Tap on the tips, to share it !")
        }
    }

    fun shareImageHandler(position: Int) {
        val i = Intent(this, ShareImageActivity::class.java)
        i.putExtra("TIPS_TITLE", tipsData.get(position).title)
        i.putExtra("TIPS", tipsData.get(position).tip)
        i.putExtra("POSITION", tipsTitleIndex)
        // Forwards the launching FILE_NAME extra under the key "fileName"; MENU_POSITION falls
        // back to 0.
        i.putExtra("fileName", intent.getStringExtra("FILE_NAME"))
        i.putExtra("MENU_POSITION", intent.getIntExtra("MENU_POSITION", 0))
        startActivityForResult(i, 100)
    }

    fun textShareHandler(position: Int) {
        val i = Intent()
        // The title and the tip are sent as plain text, joined by a newline, straight to
        // startActivity without a chooser.
        i.action = Intent.ACTION_SEND
        i.putExtra(
            Intent.EXTRA_TEXT,
            tipsData.get(position).title + "\n" + tipsData.get(position).tip
        )
        i.type = "text/plain"
        startActivity(i)
    }

    private fun fetchTips() {
        // Posting to the main looper delays the read and parse until after onCreate returns, but
        // they still run on the main thread.
        Handler(Looper.getMainLooper()).post {
            val json = assets.open("data/tips.json").bufferedReader().use {
                it.readText()
            }

            // Parse the JSON data
            val jsonArray = JSONArray(json)
            for (index in 0..<jsonArray.length()) {
                // Entries are added in file order, not in the order the indices were given, and a
                // repeated index adds its entry only once.
                if (tipIndices.contains(index)) {
                    val title = jsonArray.getJSONObject(index).getString("pblms")
                    val tip = jsonArray.getJSONObject(index).getString("proc")
                    tipsData.add(Tips(title, tip))
                }
            }
            // Called only after tipsData is fully filled, so the adapter's count is final when it
            // is attached.
            setTipsListView()
        }
    }

    private fun setTipsListView() {
        val adapter = object : BaseAdapter() {
            // Caches the row's views in the view tag so recycled rows skip findViewById.
            inner class ViewHolder {
                var titleText: TextView? = null
                var detailText: TextView? = null
                var colorCode: View? = null
            }
            override fun getCount(): Int = tipsData.size

            override fun getItem(position: Int): Any = tipsData[position]

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val tips = getItem(position) as Tips
                val view: View
                val holder: ViewHolder

                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.fragment_tips, parent, false)
                    holder = ViewHolder()
                    holder.titleText = view.findViewById(R.id.tips_title)
                    holder.detailText = view.findViewById(R.id.tips_detail)
                    holder.colorCode = view.findViewById(R.id.colorCode)
                    view.tag = holder
                } else {
                    view = convertView
                    holder = convertView.tag as ViewHolder
                }

                // A new random colour is picked on every bind, so a row's colour strip changes as
                // it scrolls out and back in. Each channel is 0 to 255.
                val random = Random()
                val red = random.nextInt(256)
                val green = random.nextInt(256)
                val blue = random.nextInt(256)

                holder.colorCode?.setBackgroundColor(Color.rgb(red, green, blue))
                holder.titleText?.text = tips.title
                holder.detailText?.text = tips.tip

                return view
            }
        }
        val listView = findViewById<ListView>(R.id.tip_detail_list)
        listView.adapter = adapter
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val shareDialog = ShareDialog(this)
                shareDialog.show()
                // The first callback shares the tip as text and the second opens the image share
                // screen.
                shareDialog.setDialog(
                    { textShareHandler(position) },
                    { shareImageHandler(position) }
                )
            }
    }
}
