/*
 * Draws the first Tamil letter of a string, with a following vowel sign when there is one, in
 * white and centred on a copy of the plain_bg drawable, giving a letter-avatar bitmap. The
 * background is decoded once in init. Each getFirstLetterImage call draws on a fresh mutable copy,
 * using one canvas and one paint that every call shares.
 */
package com.sylanix.tamil.apps.beauty.tips

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint

class RountTextView(val context: Context) {

    private var sourceBitmap: Bitmap
    private var copyBitmap: Bitmap
    private val canvas: Canvas = Canvas()
    private val paint: TextPaint = TextPaint()
    private val rect: Rect = Rect()
    private val combinedLetters = arrayOf("ா","ி","ீ","ு","ூ","ெ","ே","ை","ொ","ோ","ௌ")

    init {
        paint.color = Color.parseColor("#ffffff");
        paint.textAlign = Paint.Align.CENTER;
        paint.isAntiAlias = true;
        sourceBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.plain_bg)
        copyBitmap = Bitmap.createBitmap(sourceBitmap)
    }

    /**
     * displayText must not be empty, since substring(0,1) throws on an empty string.
     */
    fun getFirstLetterImage(displayText: String): Bitmap {
        val mutableBitmap = copyBitmap.copy(Bitmap.Config.RGB_565, true)
        // Sizes follow the background: for a 200x200 image the text size is 100, and with centre
        // alignment x is 100 and the baseline y is 130.
        val textSize = (sourceBitmap.width*0.5).toInt()
        paint.textSize = textSize.toFloat()
        canvas.setBitmap(mutableBitmap)
        val x = (sourceBitmap.width*0.5).toFloat()
        val y = (sourceBitmap.height * 0.65).toFloat()

        var textToDisplay: String
        // Two characters are drawn when the second is a vowel sign, so the sign stays attached to
        // its consonant.
        if(displayText.length >= 2 && isCombinedTamilCharacter(displayText.substring(0,2))) {
            textToDisplay = displayText.substring(0,2)
            paint.getTextBounds(textToDisplay,0,2,rect)
        } else {
            textToDisplay = displayText.substring(0,1)
            paint.getTextBounds(textToDisplay,0,1,rect)
        }

        canvas.drawText(textToDisplay, x , y , paint)
        return mutableBitmap
    }

    // True when the second character is a Tamil vowel sign joined to the first
    private fun isCombinedTamilCharacter(tamilCharacters: String): Boolean {
        for(c in combinedLetters.indices) {
            // Only the eleven signs in combinedLetters count as joined.
            if(tamilCharacters.equals(tamilCharacters.substring(0,1)+combinedLetters[c])) {
                return true
            }
        }
        return false
    }

}
