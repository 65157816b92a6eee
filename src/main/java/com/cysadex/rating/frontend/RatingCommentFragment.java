package com.cysadex.rating.frontend;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.common.android.InputMethod;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

/**
 * This is the last question in the list, a free-text comment box numbered after all the star
 * questions.
 */
public class RatingCommentFragment extends Fragment{
  private Integer questionNumber;
  private Integer totalNumber;
  private static final Logger log = new Logger(RatingCommentFragment.class);


  /**
   * Creates a comment fragment showing which question number out of the total it is.
   * @return RatingCommentFragment
   */
  public static RatingCommentFragment newInstance(Integer newQuestionNumber, Integer newTotal) {
    // initView calls toString on both values, so neither may be null.
    RatingCommentFragment fragment = new RatingCommentFragment();
    fragment.questionNumber = newQuestionNumber;
    fragment.totalNumber = newTotal;

    return fragment;
  }

  /**
   * This is called when the fragment is shown
   * @return the layout created from rating_comment_fragment.xml
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.rating_comment_fragment,
        container, false);
    initView(rootView);
    return rootView;
  }

  /**
   * Describes how the different UI elements should behave
   * on launch of the fragment
   */
  private void initView(final View view) {
    TextView numberText = (TextView) view.findViewById(R.id.ratingCommentNumberText);
    TextView totalNumberText = (TextView) view.findViewById(R.id.ratingCommentNumberTotalText);

    //Update the number text to display what number out of the total this is, eg 5/7
    numberText.setText(numberText.getText() + questionNumber.toString());
    // Both numbers are appended to the text of the freshly inflated layout, so that text acts as a
    // prefix and is not repeated when the view is rebuilt.
    totalNumberText.setText(totalNumberText.getText() + totalNumber.toString());

    RatingCommentEditText commentTextBox = (RatingCommentEditText) view.findViewById(R.id.ratingCommentTextBox);

    commentTextBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // This changes only the input type reported to the keyboard, which together with
    // IME_ACTION_DONE makes the keyboard offer Done.
    commentTextBox.setRawInputType(InputType.TYPE_CLASS_TEXT);

    commentTextBox.setOnFocusChangeListener((view1, hasFocus) -> {
      // The submit button lives in the activity layout, not in this fragment's view, which is why
      // it is looked up from the root view.
      Button submitButton = (Button)view1.getRootView().findViewById(R.id.rating_submit_button);
      //if the comment is focused, the keyboard displays, so hide the button
      if (hasFocus) {
        log.d("Focusing on edittext");
        submitButton.setVisibility(View.GONE);
      //if the comment is unfocused, the keyboard no longer displays, so show the button
      } else {
        log.d("Focusing away from edittext");
        submitButton.setVisibility(View.VISIBLE);
      }
    });

    commentTextBox.setOnEditorActionListener((view12, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        //If done is pressed on the comment box, clear the focus from it and hide the keyboard
        InputMethod.hideSoftInputUsingApplicationToken(getActivity(), view12);
        view12.clearFocus();
        // Returning true consumes Done; any other action returns false and keeps its default
        // handling.
        return true;
      }
      return false;
    });


    //If back is pressed on the comment box (while the keyboard is up)
    //remove focus from the box so that the user doesn't navigate
    //away from the RatingActivity
    commentTextBox.setOnEditTextImeBackListener(View::clearFocus);


  }

}
