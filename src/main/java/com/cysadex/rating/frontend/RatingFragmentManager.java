/*
 * Decides which rating questions the screen shows and adds their fragments to a single container.
 * A static feature list, filled by setAvailableFeatures from the main screen's tabs, is shared by
 * every instance. establishFragments reads this list to number the questions and to build one
 * stars fragment per feature, plus an overall fragment when more than one feature is present,
 * followed by a comment fragment and a padding fragment; it records each added fragment in a
 * Bundle. The activity saves that Bundle and, on recreation, passes it to clearFragments, which
 * removes the old fragments under the same conditions. setRatingHandler must run before
 * establishFragments.
 */
package com.cysadex.rating.frontend;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainScreenItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RatingFragmentManager {

  private static final Logger log = new Logger(RatingFragmentManager.class);

  private final RatingActivity ratingActivity;
  private final FragmentManager fragmentManager;
  private static final String OVERALL_FRAGMENT = "overall fragment";
  private static final String CHAT_FRAGMENT = "chat fragment";
  private static final String CALL_FRAGMENT = "call fragment";
  private static final String MEETING_FRAGMENT = "meeting fragment";
  private static final String CONTACTS_FRAGMENT = "contacts fragment";
  private static final String COMMENT_FRAGMENT = "comment fragment";
  private static final String PADDING_FRAGMENT = "padding fragment";

  private RatingResponseHandler ratingHandler;
  private Bundle fragments;


  /**
   * An enumeration to refer to the five rating questions generically.
   */
  public enum RatingQuestion {
    OVERALL,
    CHAT,
    CALL,
    MEETINGS,
    CONTACTS
  }

  /**
   * Only these four tabs can become rating questions; any other tab passed to setAvailableFeatures
   * is dropped.
   */
  private static final List<TabEnum> sPossibleFeatures = new ArrayList<>(
      Arrays.asList(TabEnum.CONTACTS, TabEnum.CHAT, TabEnum.MEETINGS, TabEnum.PHONE));

  /**
   * Static and replaced as a whole by setAvailableFeatures, so it outlives activity instances;
   * clearFragments relies on it still holding what it held when the saved bundle was built.
   */
  private static List<TabEnum> sAvailableFeatures = new ArrayList<>();

  /**
   * Creates a new RatingFragmentManager.
   */
  public RatingFragmentManager(RatingActivity activity) {
    this.ratingActivity = activity;
    this.fragmentManager = this.ratingActivity.getSupportFragmentManager();
  }

  /**
   * Sets available features from list of MainScreenItems provided.  Features are tab items that are
   * displayed on the main screen of the app.
   */
  public static void setAvailableFeatures(List<MainScreenItem> tabsInApp) {
    //only keep the desired features that are available
    sAvailableFeatures = new ArrayList<>();
    // Entries keep the order of tabsInApp, and a tab listed twice is added twice and counted twice
    // by size(); the question order is fixed later by establishFragments, not by this list.
    for (MainScreenItem tabItems : tabsInApp) {
      if (sPossibleFeatures.contains(tabItems.getTabEnum())) {
        log.d("Adding " + tabItems.getTabEnum().toString() + " to AvailableFeatures");
        sAvailableFeatures.add(tabItems.getTabEnum());
      }
    }
    log.i("Available features size = " + sAvailableFeatures.size());
  }

  /**
   * Clears the fragments from the activity, in onCreate of the activity,
   * to prevent its layout from stacking when the screen rotates.
   */
  public void clearFragments(Bundle oldFragments) {
    FragmentTransaction ft = fragmentManager.beginTransaction();
    // Mirrors the conditions in establishFragments so that only keys that were actually put are
    // looked up; the overall fragment exists only when more than one feature was available.
    if (sAvailableFeatures.size() > 1) {
      ft.remove(fragmentManager.getFragment(oldFragments,OVERALL_FRAGMENT));
    }
    if (sAvailableFeatures.contains(TabEnum.CHAT)) {
      ft.remove(fragmentManager.getFragment(oldFragments,CHAT_FRAGMENT));
    }
    if (sAvailableFeatures.contains(TabEnum.PHONE)) {
      ft.remove(fragmentManager.getFragment(oldFragments,CALL_FRAGMENT));
    }
    if (sAvailableFeatures.contains(TabEnum.MEETINGS)) {
      ft.remove(fragmentManager.getFragment(oldFragments,MEETING_FRAGMENT));
    }
    if (sAvailableFeatures.contains(TabEnum.CONTACTS)) {
      ft.remove(fragmentManager.getFragment(oldFragments,CONTACTS_FRAGMENT));
    }
    // The comment and padding fragments are always added, so their keys are always removed.
    ft.remove(fragmentManager.getFragment(oldFragments, COMMENT_FRAGMENT));
    ft.remove(fragmentManager.getFragment(oldFragments, PADDING_FRAGMENT));
    // These removals are queued ahead of the adds from establishFragments, and that method's
    // executePendingTransactions call runs both in order.
    ft.commit();
  }

  /**
   * Sets up the different fragments and numbers of the questions
   * based on which features are available
   */
  public void establishFragments() {
    // Dereferences ratingHandler, which only setRatingHandler assigns; the same handler receives
    // the feature list and is passed to every stars fragment as its rating listener.
    ratingHandler.setAvailableFeatures(sAvailableFeatures);

    Integer i = 0;
    Integer questionNumber = 1;
    Integer totalNumber = 0;

    FragmentTransaction ft = fragmentManager.beginTransaction();

    fragments = new Bundle();

    RatingStarsFragment overallFragment = null;
    RatingStarsFragment chatFragment = null;
    RatingStarsFragment callFragment = null;
    RatingStarsFragment meetingsFragment = null;
    RatingStarsFragment contactsFragment = null;

    // The total counts one question per available feature plus the comment question,
    // and an overall question when more than one feature is available.
    if (sAvailableFeatures.size() > 1) {
      // For example, CHAT and PHONE give 2 + 2 = 4 questions: overall 1/4, chat 2/4, call 3/4 and
      // comment 4/4.
      totalNumber = sAvailableFeatures.size() + 2;
      overallFragment = RatingStarsFragment.newInstance(RatingQuestion.OVERALL, questionNumber, totalNumber, ratingHandler);
      ft.add(R.id.rating_fragment_container, overallFragment);
      questionNumber++;
    } else {
      // With one feature, say CONTACTS, the total is 2 (contacts 1/2, comment 2/2); with no
      // features only the comment shows, as 1/1. The padding fragment is never counted.
      totalNumber = sAvailableFeatures.size() + 1;
    }

    // Fragments are added in this fixed order (chat, call, meetings, contacts), whatever the order
    // of the feature list, and each one moves questionNumber on by one.
    if (sAvailableFeatures.contains(TabEnum.CHAT)) {
      chatFragment = RatingStarsFragment.newInstance(RatingQuestion.CHAT, questionNumber, totalNumber, ratingHandler);
      ft.add(R.id.rating_fragment_container, chatFragment);
      questionNumber++;
    }
    if (sAvailableFeatures.contains(TabEnum.PHONE)) {
      callFragment = RatingStarsFragment.newInstance(RatingQuestion.CALL, questionNumber, totalNumber, ratingHandler);
      ft.add(R.id.rating_fragment_container, callFragment);
      questionNumber++;
    }
    if (sAvailableFeatures.contains(TabEnum.MEETINGS)) {
      meetingsFragment = RatingStarsFragment.newInstance(RatingQuestion.MEETINGS, questionNumber, totalNumber, ratingHandler);
      ft.add(R.id.rating_fragment_container, meetingsFragment);
      questionNumber++;
    }
    if (sAvailableFeatures.contains(TabEnum.CONTACTS)) {
      contactsFragment = RatingStarsFragment.newInstance(RatingQuestion.CONTACTS, questionNumber, totalNumber, ratingHandler);
      ft.add(R.id.rating_fragment_container, contactsFragment);
      questionNumber++;
    }
    RatingCommentFragment commentFragment = RatingCommentFragment.newInstance(questionNumber, totalNumber);
    ft.add(R.id.rating_fragment_container, commentFragment);
    RatingPaddingFragment paddingFragment = RatingPaddingFragment.newInstance();
    ft.add(R.id.rating_fragment_container, paddingFragment);

    ft.commit();
    // putFragment accepts only fragments already in the FragmentManager, so the commit is executed
    // now instead of being left pending; otherwise the puts below would throw.
    fragmentManager.executePendingTransactions();

    // Only fragments that were actually created are recorded, so the bundle's keys match what
    // clearFragments will look up on recreation.
    if (overallFragment != null) {
      fragmentManager.putFragment(fragments, OVERALL_FRAGMENT, overallFragment);
    }
    if (chatFragment != null) {
      fragmentManager.putFragment(fragments, CHAT_FRAGMENT, chatFragment);
    }
    if (callFragment != null) {
      fragmentManager.putFragment(fragments, CALL_FRAGMENT, callFragment);
    }
    if (meetingsFragment != null) {
      fragmentManager.putFragment(fragments, MEETING_FRAGMENT, meetingsFragment);
    }
    if (contactsFragment != null) {
      fragmentManager.putFragment(fragments, CONTACTS_FRAGMENT, contactsFragment);
    }
    fragmentManager.putFragment(fragments, COMMENT_FRAGMENT, commentFragment);
    fragmentManager.putFragment(fragments, PADDING_FRAGMENT, paddingFragment);
  }

  /**
   * Must be called before establishFragments, which uses this handler straight away.
   */
  public void setRatingHandler(RatingResponseHandler theRatingHandler) {
    this.ratingHandler = theRatingHandler;
  }

  /**
   * @return the bundle of fragments referenced through this class
   */
  public Bundle getFragmentsBundle() {
    // Null until establishFragments has run.
    return fragments;
  }

}
