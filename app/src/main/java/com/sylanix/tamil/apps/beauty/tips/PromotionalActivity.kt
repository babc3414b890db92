/*
 * Shows a list of other apps fetched as JSON from a remote feed, grouped under section headers,
 * and opens a store page when an app row is tapped. onCreate logs an analytics event, shows a
 * banner unless ads are removed, keeps a loading dialog up and posts the feed request. The
 * response is flattened into AppData rows and handed to populateListView, which binds a two-type
 * adapter and a click listener. If the response arrives while the activity is paused, the result
 * is dropped and onResume sends the same request again.
 */
package com.sylanix.tamil.apps.beauty.tips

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
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.tamil.apps.beauty.tips.dialog.LoadingDialog
import org.json.JSONException
import org.json.JSONObject

class PromotionalActivity : AppCompatActivity() {

    private val app by lazy { application as BeautyTipsApplication }
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Set in onPause and cleared in onResume; the feed callback checks it before touching the
     * dialog or the list.
     */
    var isPaused: Boolean = false
    /** The feed request whose response arrived while paused; onResume runs it again. */
    private var pendingFeed: Runnable? = null

    /**
     * One list row: either a section header, where only title is used, or an app whose fields are
     * all filled by setApp; isApp picks the row type in the adapter.
     */
    class AppData {
        var isApp: Boolean = false
        var title = ""
        var subTitle = ""
        var id = ""
        var img = ""
        /**
         * Left at 10 for section rows; getView maps 9 and 10 to their own images and every other
         * value to the eight image.
         */
        var rating = 10

        fun setSection(title: String) {
            isApp = false
            this.title = title
        }

        /**
         * Throws JSONException if any of the five keys is missing or rating is not a number, and
         * fields assigned before the failing key keep their new values.
         */
        @Throws(JSONException::class)
        fun setApp(appJSON: JSONObject) {
            this.isApp = true
            this.title = appJSON.getString("title")
            this.subTitle = appJSON.getString("subtitle")
            this.id = appJSON.getString("id")
            this.img = appJSON.getString("img_url")
            this.rating = appJSON.getInt("rating")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotional)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "promotional")

        // The banner is added only for users who have not removed ads.
        if(!app.adsRemoved) {
            val adContainer = findViewById<LinearLayout>(R.id.promo_ad_banner)
            showBanner(this, adContainer)
        }

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        loadingDialog.setDialog("Please wait", "We are loading our list of other apps that you can download and support us.")

        // Declared lateinit before assignment so the Runnable's own body can refer to loadFeed and
        // store itself in pendingFeed.
        lateinit var loadFeed: Runnable
        loadFeed = Runnable {
            httpGetJSON(this, "https://promo-cdn.example/samayal/promo_samayal.json") { success, statusCode, responseObject, responseArray ->

                if (isPaused) {
                    // The loading dialog stays open and this response is discarded; onResume
                    // repeats the whole request instead of reusing the result.
                    pendingFeed = loadFeed
                    return@httpGetJSON
                }

                loadingDialog.dismiss()
                // The list is filled only when the success flag is set, the status is 200 and the
                // body parsed as a JSON object; anything else, such as a 404 or an array body,
                // goes to the error message.
                if (success && statusCode == 200 && responseObject != null) {
                    // Sections are flattened in order, each header followed by its apps, so
                    // sections A:[x, y] and B:[z] become header A, x, y, header B, z at positions
                    // 0 to 4.
                    val apps: MutableList<AppData> = ArrayList()
                    val sections = responseObject.getJSONArray("sections")
                    for (i in 0 until sections.length()) {
                        val section = sections.getJSONObject(i)
                        val appData = AppData()
                        appData.setSection(section.getString("title"))
                        apps.add(appData)
                        val appsArray = section.getJSONArray("apps")
                        for (j in 0 until appsArray.length()) {
                            val app = AppData()
                            val appJSON = appsArray.getJSONObject(j)
                            app.setApp(appJSON)
                            apps.add(app)
                        }
                    }

                    populateListView(apps)
                } else {
                    // The callback given to showMessage calls finish, so a failed load closes the
                    // screen.
                    runOnUiThread {
                        showMessage(this, "Internet Issue", "Please check your connectivity and try again.") {
                            finish()
                        }
                    }
                }
            }
        }
        // Posting to the main looper starts the request only after onCreate has returned.
        Handler(Looper.getMainLooper()).post(loadFeed)

    }

    override fun onPause() {
        super.onPause()
        // Read by the feed callback to decide whether to fetch again in onResume.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Runs the request deferred during the pause, if there is one, then clears it so a later
        // resume does not send it again.
        pendingFeed?.run()
        pendingFeed = null
    }

    fun populateListView(apps: List<AppData>) {

        // Views are touched only inside runOnUiThread, because this is called from the feed
        // callback.
        runOnUiThread {
            findViewById<ListView>(R.id.list_promotional).adapter =
                object : BaseAdapter() {
                    // Type 0 is a header and type 1 is an app. Declaring both makes the ListView
                    // recycle only a view of the matching type, which getView relies on when it
                    // reuses convertView without checking its layout.
                    override fun getViewTypeCount(): Int = 2

                    override fun getItemViewType(position: Int): Int {
                        return if(apps.get(position).isApp) 1 else 0
                    }

                    override fun getCount(): Int {
                        return apps.size
                    }

                    override fun getItem(position: Int): Any {
                        return apps.get(position)
                    }

                    override fun getItemId(position: Int): Long {
                        return position.toLong()
                    }

                    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
                        val isApp = apps.get(position).isApp
                        // A recycled convertView already has the layout for this row's type, as
                        // getViewTypeCount ensures; otherwise the header or app layout is inflated
                        // without attaching it to the parent.
                        val view: View = convertView ?: layoutInflater.inflate(if (isApp) R.layout.view_promo_app_list else R.layout.view_title_promo_app_list, null)
                        if (!isApp) {
                            view.findViewById<TextView>(R.id.promoTitle).setText(apps.get(position).title)
                        } else {
                            // img holds only a name, which is appended to the fixed image base
                            // path.
                            val url = "https://promo-cdn.example/promo/" + apps.get(
                                position
                            ).img
                            showImage(this@PromotionalActivity, url, view.findViewById(R.id.appIcon))

                            view.findViewById<TextView>(R.id.appTitle)
                                .setText(apps.get(position).title)
                            view.findViewById<TextView>(R.id.appSubtitle)
                                .setText(apps.get(position).subTitle)

                            val ratingView = view.findViewById<ImageView>(R.id.appRating)
                            // For example, a rating of 9 shows rating_nine, while 8, 7 or 0 all
                            // fall through to rating_eight.
                            when (apps.get(position).rating) {
                                9 -> {
                                    ratingView.setImageResource(R.drawable.rating_nine)
                                }
                                10 -> {
                                    ratingView.setImageResource(R.drawable.rating_ten)
                                }
                                else -> {
                                    ratingView.setImageResource(R.drawable.rating_eight)
                                }
                            }
                        }
                        return view
                    }
                }
            findViewById<ListView>(R.id.list_promotional).onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    if (!apps[position].isApp) return@OnItemClickListener
                    sendFirebaseEvent(firebaseAnalytics, apps[position].title)
                    openPlayStore(apps.get(position).id)
                }
        }

    }

}
