/*
 * Splits MultiAutoCompleteTextView input into space-separated tokens, so each word can be
 * completed on its own. Each completion is followed by a space.
 */
package com.cysadex.meeting.frontend;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

  /**
   * Walks back from the cursor to just after the previous space, then skips any spaces without
   * passing the cursor. Example: "ab  cd" with cursor 6 gives 4.
   */
  public int findTokenStart(CharSequence text, int cursor) {
    int i = cursor;

    while (i > 0 && text.charAt(i - 1) != ' ') {
      i--;
    }
    while (i < cursor && text.charAt(i) == ' ') {
      i++;
    }

    return i;
  }

  /**
   * Returns the index of the first space at or after the cursor, or the text length if there is
   * none.
   */
  public int findTokenEnd(CharSequence text, int cursor) {
    int length = text.length();

    while (cursor < length) {
      if (text.charAt(cursor) == ' ') {
        return cursor;
      } else {
        cursor++;
      }
    }
    return length;
  }

  /**
   * Returns the completed text with one space appended. When the input is Spanned, its spans are
   * copied onto the new string so formatting survives.
   */
  public CharSequence terminateToken(CharSequence text) {
    int i = text.length();
    while (i > 0 && text.charAt(i - 1) == ' ') {
      i--;
    }
    if (i > 0 && text.charAt(i - 1) == ' ') {
      return text;
    } else {
      if (text instanceof Spanned) {
        SpannableString spanString = new SpannableString(text + " ");
        TextUtils.copySpansFrom(
            (Spanned) text, 0, text.length(), Object.class, spanString, 0);
        return spanString;
      } else {
        return text + " ";
      }
    }
  }
}
