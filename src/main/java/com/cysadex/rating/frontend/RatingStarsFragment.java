package com.cysadex.rating.frontend;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.lang.reflect.Field;

/**
 * One star-rating question. Several of these are stacked in the same container, each with its own
 * RatingQuestion.
 */
public class RatingStarsFragment extends Fragment {
  private RatingFragmentManager.RatingQuestion mText;
  private Integer questionNumber;
  private Integer totalNumber;
  private RatingResponseHandler ratingHandler;
  private static final Logger log = new Logger(RatingStarsFragment.class);
  private static final String ARG_QUESTION = "question";
  private static final String ARG_NUMBER = "questionNumber";
  private static final String ARG_TOTAL = "totalNumber";


  /**
   * Creates a stars fragment for one rating question.
   *
   * @param newQuestionText - a unique identifier for the content of each fragment
   * @param newQuestionNumber - which the fragment is in the stack
   * @param newTotal - the total number of rating questions
   * @return a RatingStarsFragment
   */
  public static RatingStarsFragment newInstance(RatingFragmentManager.RatingQuestion newQuestionText, Integer newQuestionNumber, Integer newTotal, RatingResponseHandler newRatingHandler) {
    // initView reads every field set here, so none of them may be null.
    RatingStarsFragment fragment = new RatingStarsFragment();
    fragment.mText = newQuestionText;
    fragment.questionNumber = newQuestionNumber;
    fragment.totalNumber = newTotal;
    fragment.ratingHandler = newRatingHandler;

    Bundle args = new Bundle();
    args.putSerializable(ARG_QUESTION, newQuestionText);
    args.putSerializable(ARG_NUMBER, newQuestionNumber);
    args.putSerializable(ARG_TOTAL, newTotal);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      mText = (RatingFragmentManager.RatingQuestion) args.getSerializable(ARG_QUESTION);
      questionNumber = (Integer) args.getSerializable(ARG_NUMBER);
      totalNumber = (Integer) args.getSerializable(ARG_TOTAL);
    }
  }

  /**
   * This is called when the fragment is shown. 
   * @return the layout created from rating_stars_fragment.xml
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.rating_stars_fragment,
        container, false);
    initView(rootView);
    return rootView;
  }

  /**
   * Describes how the different UI elements should behave
   * on launch of the fragment
   */
  private void initView(View view) {
    TextView numberText = (TextView) view.findViewById(R.id.ratingStarsNumberText);
    TextView numberTotalText = (TextView) view.findViewById(R.id.ratingStarsNumberTotalText);
    TextView questionText = (TextView) view.findViewById(R.id.ratingStarsQuestionText);

    //For now, indicate what number rating question this is in the stack
    numberText.setText(numberText.getText() + questionNumber.toString());
    // The numbers are appended to the text of the freshly inflated layout, so each rebuild starts
    // again from the layout text.
    numberTotalText.setText(numberTotalText.getText() + totalNumber.toString());

    switch (mText) {
      case OVERALL:
        questionText.setText(R.string.rating_overall_question);
        break;
      case CHAT:
        questionText.setText(R.string.rating_chat_question);
        break;
      case CALL:
        questionText.setText(R.string.rating_call_question);
        break;
      case MEETINGS:
        questionText.setText(R.string.rating_meetings_question);
        break;
      case CONTACTS:
        questionText.setText(R.string.rating_contacts_question);
        break;
      // In this case the layout's own question text is left as it is.
      default:
        break;
    }

    RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingStarsBar);
    // The same handler listens to every question's bar; the tag set next carries which question a
    // change belongs to.
    ratingBar.setOnRatingBarChangeListener(ratingHandler);
    ratingBar.setTag(mText);

    // Works around an Android 7.0 issue with the RatingBar stars by adjusting the touch
    // progress offset through reflection; only applied on 7.0, hence the SDK version check below.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
      try {
        log.d("Fixing Android 7.0 stars bug");
        // The field is private and declared on AbsSeekBar, the superclass of RatingBar, which is
        // why getDeclaredField and setAccessible are used.
        Field field = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
        field.setAccessible(true);
        float offset = 0.49f;
        field.set(ratingBar, offset);
        log.d("TouchProgressOffset = " + field.get(ratingBar));
      } catch (NoSuchFieldException | IllegalAccessException e) {
        log.exception("Failed to fix Android 7.0 stars bug", e);
      }
    }
  }
}
