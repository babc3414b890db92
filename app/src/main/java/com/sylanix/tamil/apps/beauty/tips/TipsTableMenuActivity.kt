/*
 * Shows a grid of tappable cells (rows R1 to R4, columns C1 to C4) for one of three menus and
 * opens tips from it. The menu is picked from the MENU_POSITION extra. In onCreate, setLayout
 * picks one label array and its matching position array and fills the cells' text and images. The
 * chosen position array is kept in itemPosition so that later taps can map a cell to a 1-based tip
 * number. viewTips and viewTipsMore pass that number and the incoming intent's extras on to the
 * detail or title screens.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

class TipsTableMenuActivity : AppCompatActivity() {
    private lateinit var app: BeautyTipsApplication
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Each label array lines up by index with its position array: indices 0 to 12 fill R1C1
     * through R4C1 row by row, and index 14 fills R4C3.
     */
    private val bodyParts = arrayOf(
        "நகங்கள்",
        "ஈறுகள்",
        "முகம்",
        "உடல்",
        "உதடு\n",
        "உள்ளங்கை",
        "கண்கள்\n",
        "கால்கள்\n",
        "சருமம்",
        "தலைமுடி",
        "பற்கள்",
        "வயிறு",
        "வாய்",
        "",
        ""
    )

    private val bodyProblems = arrayOf(
        "அழகற்ற\nமுகம்\n",
        "இளநரை\n\n",
        "உடல்\nபருமன்\nகுறைய",
        "கண்\nபிரச்சனைகளுக்கு",
        "சருமப்\nபிரச்சனைகள்",
        "தலைமுடி\nபிரச்சனைகள்",
        "முகப்பரு\n\n",
        "வழுக்கை\n\n",
        "வாய்ப்\nபுண்",
        "வேர்க்குரு\n",
        "பொலிவற்ற முகம்",
        "பேன்\nதொல்லை",
        "பித்த\nவெடிப்பு",
        "கருமை\nநிறம்\nநீங்க",
        "தோல்\nநோய்கள்"
    )

    private val bodyThings = arrayOf(
        "அகத்திக்\nகீரை\n",
        "அருகம்புல்\n",
        "இஞ்சிச்\nசாறு\n",
        "இலந்தை\nஇலைச்\nசாறு",
        "உப்பு\n\n",
        "எலுமிச்சை\nசாறு\n",
        "கசகசா\n\n",
        "கடுக்காய்\nபொடி\n",
        "கறிவேப்பிலை",
        "கற்றாளை\n",
        "கஸ்தூரி\nமஞ்சள்",
        "சந்தனம்\n",
        "துளசி\nஇலைகள்",
        "தேன்",
        "நெல்லிக்காய்"
    )

    /**
     * Each value is a 1-based tip number. It names the asset image (for example
     * "parts_images/3.jpg") and, minus one, indexes TITLE_LIST and INDICES_LIST. A 0 at index 14
     * marks a menu with no fourth-row cells, so their images and taps are skipped.
     */
    private val bodyPartsPosition = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0, 0)
    private val bodyProblemsPosition =
        intArrayOf(6, 8, 11, 15, 23, 36, 45, 47, 49, 51, 41, 39, 37, 16, 32)
    private val bodyThingsPosition =
        intArrayOf(1, 19, 41, 44, 55, 65, 76, 85, 105, 108, 109, 150, 207, 214, 244)
    /**
     * Stays empty until setLayout runs, so viewTipsOnClick would throw an index error if it were
     * called before onCreate finished.
     */
    private var itemPosition = IntArray(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips_table_menu)
        app = application as BeautyTipsApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The banner is added only while the application-wide adsRemoved flag is false.
        if (!app.adsRemoved) {
            val layout = findViewById<LinearLayout>(R.id.tips_table_menu_ad_banner)

            showBanner(this, layout)
        }

        // Table setup
        val menuPosition = intent.getIntExtra("MENU_POSITION", 0)
        setLayout(menuPosition)
    }

    /**
     * Any value other than 0 or 1 falls through to the third menu.
     */
    private fun setLayout(menuPosition: Int) {
        when (menuPosition) {
            // This menu's position array ends in zeros, so the three fourth-row buttons after R4C1
            // are hidden as well as made inert in viewTipsOnClick.
            0 -> {
                itemPosition = bodyPartsPosition
                setImageAndText("parts_images/", itemPosition, bodyParts)
                findViewById<LinearLayout>(R.id.btnR4C2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.btnR4C3).visibility = View.GONE
                findViewById<LinearLayout>(R.id.btnR4C4).visibility = View.GONE
            }
            1 -> {
                itemPosition = bodyProblemsPosition
                setImageAndText("problems_images/", itemPosition, bodyProblems)
                // In the other two menus R4C4 stays visible and is relabelled from a string
                // resource. Tapping it opens the full title list through viewTipsMore.
                findViewById<TextView>(R.id.txtR4C4).text = resources.getString(R.string.more_problems)
            }
            else -> {
                itemPosition = bodyThingsPosition
                setImageAndText("things_images/", itemPosition, bodyThings)
                findViewById<TextView>(R.id.txtR4C4).text = resources.getString(R.string.more_things)
            }
        }

    }

    /**
     * The bodyParts parameter holds whichever label array setLayout passed, not only the first
     * menu's. Both arrays must have at least 15 entries or the fixed indices below throw.
     */
    private fun setImageAndText(
        imagePath: String,
        itemPosition: IntArray,
        bodyParts: Array<String>
    ) {
        with(findViewById<TextView>(R.id.txtR1C1)) {
            text = bodyParts[0]
        }
        with(findViewById<TextView>(R.id.txtR1C2)) {
            text = bodyParts[1]
        }
        with(findViewById<TextView>(R.id.txtR1C3)) {
            text = bodyParts[2]
        }
        with(findViewById<TextView>(R.id.txtR1C4)) {
            text = bodyParts[3]
        }
        with(findViewById<TextView>(R.id.txtR2C1)) {
            text = bodyParts[4]
        }
        with(findViewById<TextView>(R.id.txtR2C2)) {
            text = bodyParts[5]
        }
        with(findViewById<TextView>(R.id.txtR2C3)) {
            text = bodyParts[6]
        }
        with(findViewById<TextView>(R.id.txtR2C4)) {
            text = bodyParts[7]
        }
        with(findViewById<TextView>(R.id.txtR3C1)) {
            text = bodyParts[8]
        }
        with(findViewById<TextView>(R.id.txtR3C2)) {
            text = bodyParts[9]
        }
        with(findViewById<TextView>(R.id.txtR3C3)) {
            text = bodyParts[10]
        }
        with(findViewById<TextView>(R.id.txtR3C4)) {
            text = bodyParts[11]
        }
        with(findViewById<TextView>(R.id.txtR4C1)) {
            text = bodyParts[12]
        }
        // txtR4C2 is not set here, so it keeps whatever text the layout gives it.
        with(findViewById<TextView>(R.id.txtR4C3)) {
            text = bodyParts[14]
        }

        // The asset path is the folder prefix plus the tip number plus ".jpg". For the second menu
        // this gives "problems_images/6.jpg" for R1C1. The cell's label is passed along with it.
        setImage(
            this,
            imagePath + itemPosition[0].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR1C1),
            bodyParts[0]
        )
        setImage(
            this,
            imagePath + itemPosition[1].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR1C2),
            bodyParts[1]
        )
        setImage(
            this,
            imagePath + itemPosition[2].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR1C3),
            bodyParts[2]
        )
        setImage(
            this,
            imagePath + itemPosition[3].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR1C4),
            bodyParts[3]
        )
        setImage(
            this,
            imagePath + itemPosition[4].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR2C1),
            bodyParts[4]
        )
        setImage(
            this,
            imagePath + itemPosition[5].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR2C2),
            bodyParts[5]
        )
        setImage(
            this,
            imagePath + itemPosition[6].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR2C3),
            bodyParts[6]
        )
        setImage(
            this,
            imagePath + itemPosition[7].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR2C4),
            bodyParts[7]
        )
        setImage(
            this,
            imagePath + itemPosition[8].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR3C1),
            bodyParts[8]
        )
        setImage(
            this,
            imagePath + itemPosition[9].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR3C2),
            bodyParts[9]
        )
        setImage(
            this,
            imagePath + itemPosition[10].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR3C3),
            bodyParts[10]
        )
        setImage(
            this,
            imagePath + itemPosition[11].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR3C4),
            bodyParts[11]
        )
        setImage(
            this,
            imagePath + itemPosition[12].toString() + ".jpg",
            findViewById<ImageView>(R.id.imgR4C1),
            bodyParts[12]
        )
        // Skipped when index 14 is 0, which happens only in the first menu, where R4C3 is hidden
        // anyway.
        if (itemPosition[14] != 0) {
            setImage(
                this,
                imagePath + itemPosition[14].toString() + ".jpg",
                findViewById<ImageView>(R.id.imgR4C3),
                bodyParts[14]
            )
        }
    }

    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * requires. It maps the tapped button's id to the same-index entry of itemPosition. For
     * example, R2C1 in the third menu gives viewTips(55).
     */
    fun viewTipsOnClick(view: View) {
        when (view.id) {
            R.id.btnR1C1 -> {
                viewTips(itemPosition[0])
            }
            R.id.btnR1C2 -> {
                viewTips(itemPosition[1])
            }
            R.id.btnR1C3 -> {
                viewTips(itemPosition[2])
            }
            R.id.btnR1C4 -> {
                viewTips(itemPosition[3])
            }
            R.id.btnR2C1 -> {
                viewTips(itemPosition[4])
            }
            R.id.btnR2C2 -> {
                viewTips(itemPosition[5])
            }
            R.id.btnR2C3 -> {
                viewTips(itemPosition[6])
            }
            R.id.btnR2C4 -> {
                viewTips(itemPosition[7])
            }
            R.id.btnR3C1 -> {
                viewTips(itemPosition[8])
            }
            R.id.btnR3C2 -> {
                viewTips(itemPosition[9])
            }
            R.id.btnR3C3 -> {
                viewTips(itemPosition[10])
            }
            R.id.btnR3C4 -> {
                viewTips(itemPosition[11])
            }
            R.id.btnR4C1 -> {
                viewTips(itemPosition[12])
            }
            // Like the two branches after it, this does nothing in the first menu because
            // itemPosition[14] is 0 there.
            R.id.btnR4C2 -> { // Search
                if (itemPosition[14] != 0) {
                    startActivity(Intent(this, SearchActivity::class.java))
                }
            }
            R.id.btnR4C3 -> {
                if (itemPosition[14] != 0) {
                    viewTips(itemPosition[14])
                }
            }
            R.id.btnR4C4 -> {
                if (itemPosition[14] != 0) {
                    viewTipsMore()
                }
            }
        }
    }

    /**
     * Copies the title list, file name, indices list and menu position from this activity's own
     * intent unchanged, so TipsTitleActivity receives the same data this screen was started with.
     */
    private fun viewTipsMore() {
        val intent = Intent(this, TipsTitleActivity::class.java)
        intent.putExtra("TITLE_LIST", getIntent().getStringArrayListExtra("TITLE_LIST"))
        intent.putExtra("FILE_NAME", getIntent().getStringExtra("FILE_NAME"))
        intent.putExtra("INDICES_LIST", getIntent().getStringArrayListExtra("INDICES_LIST"))
        intent.putExtra("MENU_POSITION", getIntent().getIntExtra("MENU_POSITION", 0))
        startActivity(intent)
    }

    /**
     * position is 1-based and each list lookup subtracts one. For example, R1C2 in the second menu
     * gives position 8, which reads TITLE_LIST[7] and INDICES_LIST[7] and sends POSITION 7. The !!
     * operators throw if the starting intent lacked either list.
     */
    private fun viewTips(position: Int) {
        val indices = getIntent().getStringArrayListExtra("INDICES_LIST")
        val title = getIntent().getStringArrayListExtra("TITLE_LIST")

        // The analytics label is the tip's title with ")" appended.
        sendFirebaseEvent(firebaseAnalytics, title!![position - 1] + ")")

        val intent = Intent(this, TipsDetailActivity::class.java)
        intent.putExtra("POSITION", position - 1)
        intent.putExtra("FILE_NAME", getIntent().getStringExtra("FILE_NAME"))
        intent.putExtra("INDICES", indices!![position - 1])
        intent.putExtra("MENU_POSITION", getIntent().getIntExtra("MENU_POSITION", 0))
        startActivity(intent)
    }
}
