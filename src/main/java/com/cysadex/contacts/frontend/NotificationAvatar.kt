package com.cysadex.contacts.frontend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.cysadex.common.Utils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

import java.util.Locale

/**
 * The bitmap is built once in init. Because it is declared in the body, it takes no part in equals
 * or hashCode.
 */
data class NotificationAvatar(val context: Context,
                              val avatarPhoto: Bitmap?,
                              val contactName: String?) {
    val bitmap: Bitmap
    init {
        if (avatarPhoto == null) {
            // We have no photo for the contact, so we need to create the bitmap dynamically using
            // the template mask and the first letters of the contact's name

            // First, get the background drawable from the resources, then convert it to a
            // Bitmap and draw it on a Canvas.
            val backgroundDrawable =
                    ContextCompat.getDrawable(context, R.drawable.circle_image_background)!!
            // The size comes from the drawable's intrinsic size, which must be positive or
            // createBitmap throws.
            bitmap = Bitmap.createBitmap(backgroundDrawable.intrinsicWidth,
                    backgroundDrawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            backgroundDrawable.setBounds(0, 0,
                    bitmap.width,
                    bitmap.height)
            backgroundDrawable.draw(canvas)

            // If there is a known contact name, use its initials. Otherwise, use the initials
            // of an empty name
            val initials: String
            // A name equal to the unknown-contact string is treated the same as a missing name.
            if (contactName != null && contactName != context.getString(
                            R.string.unknown_contact)) {
                initials = Utils.initialsFromName(contactName).toUpperCase(Locale.getDefault())
            } else {
                initials = Utils.initialsFromName("")
            }

            // Now calculate the x and y position of the text so it is centred
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            textPaint.color = ResourcesCompat.getColor(context.resources, R.color.contact_initials,
                    null)
            textPaint.textSize = context.resources.getDimension(R.dimen.notification_avatar_text_size)
            val myTypeFace = ResourcesCompat.getFont(context, R.font.lato_black)
            textPaint.typeface = Typeface.create(myTypeFace, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.LEFT
            val rect = Rect()
            textPaint.getTextBounds(initials, 0, initials.length, rect)

            // For example, a 96 px wide bitmap with text bounds 40 px wide gives x = (96 - 40) / 2
            // = 28.
            val textX = (bitmap.width.toFloat() - rect.width().toFloat()) / 2f

            // Vertically centre the text using the height of its bounding rectangle
            val textY = (bitmap.height.toFloat() + rect.height().toFloat()) / 2f

            // Now that we have the text position in the bitmap, we can draw the text on to the
            // canvas
            canvas.drawText(initials, textX, textY, textPaint)
        } else {
            // We have a photo for this contact, so use it for the bitmap
            bitmap = makeCircularBitmap(avatarPhoto)
        }
    }

    companion object {
        // Generates a circular bitmap from a square source bitmap
        private fun makeCircularBitmap(squareBitmap: Bitmap): Bitmap {
            // Create a new Bitmap with the same size as the source Bitmap
            val bounds = squareBitmap.width.toFloat()
            val circularBitmap = Bitmap.createBitmap(squareBitmap.width,
                    squareBitmap.height,
                    Bitmap.Config.ARGB_8888)

            // Prepare the Paint
            val maskPaint = Paint()
            maskPaint.isAntiAlias = true
            maskPaint.shader =
                    BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

            // Draw a circle filled with the source bitmap on to the new Bitmap
            val shape = RectF(0f, 0f, bounds, bounds)
            val canvas = Canvas(circularBitmap)
            // Radii larger than half the side are scaled down to fit, so a radius of the full side
            // turns the square into a circle.
            canvas.drawRoundRect(shape, bounds, bounds, maskPaint)

            return circularBitmap
        }
    }
}
