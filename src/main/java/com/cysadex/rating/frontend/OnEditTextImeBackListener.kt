package com.cysadex.rating.frontend

/**
 * Lets a host react when back is pressed while a comment box has focus.
 */
interface OnEditTextImeBackListener {
    /**
     * Method called when the IME back button is pressed
     *
     * @param editText - The RatingCommentEditText view which detected the backpress
     */
    fun onImeBack(editText: RatingCommentEditText)
}
