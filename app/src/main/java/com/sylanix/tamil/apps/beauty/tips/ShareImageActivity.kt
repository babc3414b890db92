/*
 * Shows one tip as a shareable card and shares it as an image. onCreate fills the title and text
 * from the "TIPS_TITLE" and "TIPS" extras. It loads an asset image picked by "MENU_POSITION" and
 * "POSITION". The share button draws share_mage_layout into a bitmap, saves it as a PNG in
 * cacheDir and sends its URI with ACTION_SEND.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShareImageActivity : AppCompatActivity() {
  /**
   * Indexed by MENU_POSITION, which must be 0, 1 or 2; the file is POSITION+1 plus ".jpg", so menu
   * 1 and position 4 give "problems_images/5.jpg".
   */
  private val imagePath = arrayOf("parts_images/", "problems_images/", "things_images/")


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_share_image)
    findViewById<TextView>(R.id.share_tips_desc_txt).text = intent.getStringExtra("TIPS")
    findViewById<TextView>(R.id.share_tips_title_txt).text = intent.getStringExtra("TIPS_TITLE")

    val menuPosition = intent.getIntExtra("MENU_POSITION", 0)
    val position = intent.getIntExtra("POSITION", 0)
    Log.e(WHILOGS, menuPosition.toString())

    if (imagePath[menuPosition].isNotEmpty()) {
      try {
        val stream = this.assets.open(
            imagePath[menuPosition] + (position+1) + ".jpg"
        )
        // When decodeStream returns null, the launcher icon from the assets is shown instead.
        val bitmap = stream.use { BitmapFactory.decodeStream(it) }
        if(bitmap != null) {
          findViewById<ImageView>(R.id.share_tips_img).setImageBitmap(bitmap)
        }
        else {
          val stream = this.assets.open(
              "drawable/ic_launcher.png"
          )
          val bm = stream.use { BitmapFactory.decodeStream(it) }
          findViewById<ImageView>(R.id.share_tips_img).setImageBitmap(bm)
        }
      } catch (ex: IOException) {
        Log.e("File Not Found...", ex.toString())
      }
    }

    findViewById<ImageView>(R.id.share_tip_btn).setOnClickListener {
      val mainLayout =
        findViewById<LinearLayout>(R.id.share_mage_layout)
      // Uses the layout's current measured size, so the shared image matches what is on screen.
      val bitmap = getBitmapFromView(mainLayout
      , mainLayout.width, mainLayout.height)
      var uri: Uri? = null
      if (bitmap != null) {
        uri = getImageUri(bitmap)
      }
      if (uri != null) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(share)
      }
    }
  }

  /**
   * Returns null if createBitmap throws, for example for a zero width or height.
   */
  private fun getBitmapFromView(
    view: View,
    width: Int,
    height: Int
  ): Bitmap? {
    var bitmap: Bitmap? = null
    try {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      view.draw(canvas)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return bitmap
  }

  /**
   * Writes a PNG named after the current milliseconds; PNG is lossless, so the quality value 100
   * has no effect.
   */
  private fun getImageUri(inImage: Bitmap): Uri? {
    var outImage: Uri? = null
    try {
      val file = File(
        cacheDir,
        System.currentTimeMillis()
          .toString() + ".png"
      )
      val fOut = FileOutputStream(file)

      inImage.compress(Bitmap.CompressFormat.PNG, 100, fOut)

      fOut.flush()
      fOut.close()
      file.setReadable(true, false)
      outImage = Uri.fromFile(file)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        outImage = FileProvider.getUriForFile(
          this,
          "com.sylanix.tamil.apps.beauty.tips" + ".fileprovider", file
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return outImage
  }
}
