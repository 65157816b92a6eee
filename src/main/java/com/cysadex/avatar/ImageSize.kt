/*
 * Maps each avatar size to the drawable resources shown in place of a real photo: the max, unknown
 * and group contact images. Callers pick a size constant and resolve the drawable against a
 * context.
 */
package com.cysadex.avatar

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

enum class ImageSize(
    private val maxContactPhotoResId: Int,
    private val unknownContactPhotoResId: Int,
    private val groupContactPhotoResId: Int
) {
    /**
     * Both sizes use one placeholder for the max and unknown photos and share the same group
     * image.
     */
    LARGE(
        R.drawable.large_contact_image_placeholder,
        R.drawable.large_contact_image_placeholder,
        R.drawable.contact_group
    ),
    SMALL(
        R.drawable.small_contact_image_placeholder,
        R.drawable.small_contact_image_placeholder,
        R.drawable.contact_group
    );

    /**
     * The non-null assertion means callers get a Drawable or an exception, never null.
     */
    fun getMaxContactPhoto(context: Context): Drawable =
        ContextCompat.getDrawable(context, maxContactPhotoResId)!!

    fun getUnknownContactPhoto(context: Context): Drawable =
        ContextCompat.getDrawable(context, unknownContactPhotoResId)!!

    fun getGroupContactPhoto(context: Context): Drawable =
        ContextCompat.getDrawable(context, groupContactPhotoResId)!!
}
