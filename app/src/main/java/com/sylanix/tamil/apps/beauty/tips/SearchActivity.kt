/*
 * Builds a title search over four JSON assets under data/ (parts, problems, things, articles),
 * numbered 0 to 3 in that same order everywhere. onCreate queues loading of every title for the
 * autocomplete suggestions. A search starts from a picked suggestion, the search button or the
 * keyboard's search action, and only when the text is longer than two characters. It clears all
 * lists, then fills three parallel lists per category: titles, "nos" strings and one-based
 * positions of titles starting with the query. Each category with matches becomes a block of rows
 * in searchResultContainer, and tapping a row opens the matching detail screen.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONException
import java.io.BufferedReader

class SearchActivity : AppCompatActivity() {
  /**
   * Backs the autocomplete adapter; it is filled by the work that addAllItemsTitles posts to the
   * main looper.
   */
  private val searchTextList: MutableList<String> = ArrayList()
  /**
   * In each of these four lists, index 0 holds the category's header text and later entries hold
   * matching titles, so size is matches plus one.
   */
  private val dataListParts: MutableList<String> = ArrayList()
  private val dataListProblems: MutableList<String> = ArrayList()
  private val dataListThings: MutableList<String> = ArrayList()
  private val dataListArticles: MutableList<String> = ArrayList()
  /**
   * Hold each match's "nos" string; entry k belongs to data list entry k+1, because these lists
   * have no header.
   */
  private val indicesListParts: MutableList<String> = ArrayList()
  private val indicesListProblems: MutableList<String> = ArrayList()
  private val indicesListThings: MutableList<String> = ArrayList()
  private val indicesListArticles: MutableList<String> = ArrayList()
  /**
   * Hold each match's one-based index in its JSON array, aligned with the indices lists.
   */
  private val positionListParts: MutableList<Int> = ArrayList()
  private val positionListProblems: MutableList<Int> = ArrayList()
  private val positionListThings: MutableList<Int> = ArrayList()
  private val positionListArticles: MutableList<Int> = ArrayList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search)

    // Each call only posts its work, so titles are added after onCreate returns, in this file
    // order.
    addAllItemsTitles("parts.json")
    addAllItemsTitles("problems.json")
    addAllItemsTitles("things.json")
    addAllItemsTitles("articles.json")

    findViewById<LinearLayout>(R.id.searchResultContainer).removeAllViews()
    val adapter =
      ArrayAdapter(
        this,
        android.R.layout.simple_list_item_1,
        searchTextList
      )

    findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text)
      .setAdapter(adapter)

    // Picking a suggestion runs the same length check, reset and search as the button and the
    // keyboard action.
    findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text)
      .onItemClickListener =
      AdapterView.OnItemClickListener { _, _, _, _ ->
        if (findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text).text.length
          > 2
        ) {
          // Reset must come first, or the new headers and matches would be appended after the
          // previous results.
          refreshLists();
          searchItems(
            findViewById<AutoCompleteTextView>(
              R.id.search_auto_complete_text
            ).text.toString()
          )
        }
      }

    findViewById<ImageView>(R.id.search_btn).setOnClickListener {
      if (findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text).text.length
        > 2
      ) {
        refreshLists();
        searchItems(
          findViewById<AutoCompleteTextView>(
            R.id.search_auto_complete_text
          ).text.toString()
        )
      }
    }

    // Only IME_ACTION_SEARCH is handled here; returning false lets other editor actions keep their
    // default handling.
    findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        if (findViewById<AutoCompleteTextView>(R.id.search_auto_complete_text).text.length
          > 2
        ) {
          refreshLists();
          searchItems(
            findViewById<AutoCompleteTextView>(
              R.id.search_auto_complete_text
            ).text.toString()
          )
        }
        // The action counts as handled even when the text is too short to search.
        true
      } else false
    }
  }

  /**
   * Empties every list, including searchTextList, which backs the suggestions.
   */
  private fun refreshLists() {
    searchTextList.clear()
    dataListParts.clear()
    dataListProblems.clear()
    dataListThings.clear()
    dataListArticles.clear()
    indicesListParts.clear()
    indicesListProblems.clear()
    indicesListThings.clear()
    indicesListArticles.clear()
    positionListParts.clear()
    positionListProblems.clear()
    positionListThings.clear()
    positionListArticles.clear()
  }

  /**
   * Headers are added before matching, which keeps each header at index 0 of its list.
   */
  private fun searchItems(searchText: String) {

    val handlerAutoSearch = Handler(Looper.getMainLooper())
    // The whole search, keyboard hiding and redraw run as one posted task on the main thread.
    handlerAutoSearch.post {
      dataListParts.add(resources.getString(R.string.parts))
      dataListProblems.add(resources.getString(R.string.problems))
      dataListThings.add(resources.getString(R.string.things))
      dataListArticles.add(resources.getString(R.string.article))
      searchInJSON("parts.json", searchText, 0)
      searchInJSON("problems.json", searchText, 1)
      searchInJSON("things.json", searchText, 2)
      searchInJSON("articles.json", searchText, 3)
      val view =
        currentFocus
      if (view != null) {
        val inputMethodManager =
          getSystemService(
            INPUT_METHOD_SERVICE
          ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
          view.windowToken,
          0
        )
      }
      val mainLayout =
        findViewById<LinearLayout>(R.id.searchResultContainer)
      // Old result rows are removed before any new ones are added.
      mainLayout.removeAllViews()
      // Size above 1 means at least one match besides the header; size 3 means two matches.
      if (dataListParts.size > 1) {
        searchResultHandler(dataListParts, indicesListParts, positionListParts, 0, "parts.json")
      }
      if (dataListProblems.size > 1) {
        searchResultHandler(dataListProblems, indicesListProblems, positionListProblems, 1, "problems.json")
      }
      if (dataListThings.size > 1) {
        searchResultHandler(dataListThings, indicesListThings, positionListThings, 2, "things.json")
      }
      if (dataListArticles.size > 1) {
        searchResultHandler(dataListArticles, indicesListArticles, positionListArticles, 3, "articles.json")
      }
    }
  }

  /**
   * Inflates one row per data list entry; row 0 is the header and gets no click action, so row i
   * uses entry i-1 of indicesList and positionList.
   */
  private fun searchResultHandler(
    dataList: List<String>,
    indicesList: List<String>,
    positionList: List<Int>,
    category: Int,
    fileName: String
  ) {
    for (i in dataList.indices) {
      val searchResultLayout: View =
        layoutInflater.inflate(
          R.layout.fragment_search_results,
          null
        )
      searchResultLayout.findViewById<TextView>(R.id.search_results_tilte_txt).text = dataList[i]

      val mainLayout =
        this.findViewById<LinearLayout>(R.id.searchResultContainer)
      mainLayout.addView(searchResultLayout)

      if (i == 0) {
        searchResultLayout.findViewById<ImageView>(R.id.search_results_title_img).setImageResource(R.drawable.searchholo)
        searchResultLayout.setBackgroundColor(Color.WHITE)
      } else {
        searchResultLayout.setOnClickListener {
          // Category 3 opens HTMLActivity with "article" plus the position, so position 5 gives
          // "article5"; categories 0 to 2 open TipsDetailActivity with the position, "nos" string
          // and file name.
          if (category !in 0..2) {
            if (category == 3) {
              val intent = Intent(this, HTMLActivity::class.java)
              Log.e(WHILOGS, "artcle" + positionList[i - 1])
              intent.putExtra("HTML_URL", "article" + positionList[i - 1])
              startActivity(intent)
            }
          } else {
            val intent = Intent(this, TipsDetailActivity::class.java)
            intent.putExtra("POSITION", positionList[i - 1])
            intent.putExtra("INDICES", indicesList[i - 1])
            intent.putExtra("fileName", fileName)
            startActivity(intent)
          }
        }
      }
    }
  }

  /**
   * Reads and parses the whole asset on each search; category picks which set of three lists
   * receives the matches.
   */
  private fun searchInJSON(fileName: String, searchText: String, category: Int) {
    val jsonString: String = this.assets.open("data/$fileName").bufferedReader().use(BufferedReader::readText)
    val rootArray = JSONArray(jsonString)
    for (i in 0 until rootArray.length()) {
      when (category) {
          0 -> addItToList(rootArray, i, searchText, dataListParts, indicesListParts, positionListParts)
          1 -> addItToList(rootArray, i, searchText, dataListProblems, indicesListProblems, positionListProblems)
          2 -> addItToList(rootArray, i, searchText, dataListThings, indicesListThings, positionListThings)
          3 -> addItToList(rootArray, i, searchText, dataListArticles, indicesListArticles, positionListArticles)
        }
      }
  }

  @Throws(JSONException::class)
  private fun addItToList(
    rootArray: JSONArray,
    position: Int,
    searchText: String,
    dataList: MutableList<String>,
    indicesList: MutableList<String>,
    positionList: MutableList<Int>
  ) {
    // Case-sensitive prefix match: "rose" matches "rosewater" but not "Rosewater"; getString
    // throws JSONException when an entry lacks "title" or "nos".
    if (rootArray.getJSONObject(position).getString("title").startsWith(searchText)) {
      val title: String = rootArray.getJSONObject(position).getString("title")
      dataList.add(title)
      val indices: String = rootArray.getJSONObject(position).getString("nos")
      indicesList.add(indices)
      // Stored one-based: the first array entry is saved as 1.
      positionList.add(position + 1)
    }
  }

  /**
   * Adds the "title" of every entry, in array order, when the posted task runs.
   */
  private fun addAllItemsTitles(fileName: String) {

    val handlerAutoSearch = Handler(Looper.getMainLooper())
    handlerAutoSearch.post {
      val jsonString: String = this.assets.open("data/$fileName").bufferedReader().use(BufferedReader::readText)
      val rootArray = JSONArray(jsonString)

      for (i in 0 until rootArray.length()) {
        val title: String = rootArray.getJSONObject(i).getString("title")
        searchTextList.add(title)
      }
    }
  }
}
