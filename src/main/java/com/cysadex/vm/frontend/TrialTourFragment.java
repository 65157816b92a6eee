package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cysadex.common.frontend.CirclePageIndicator;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.common.frontend.PageIndicator;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.tutorial.frontend.TutorialIntroAndImageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a page with tutorials about the client.
 */
public class TrialTourFragment extends LoggedInFragment implements PageIndicator
{
  private static final Logger log = new Logger(TrialTourFragment.class);
  private ViewPager tourPager;

  private SlideListener onPageListener;

  public interface SlideListener
  {
    public void onSlideToggle(boolean show);
    public void addTrialTourFragment(TrialTourFragment trialTourFragment);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    log.lifecycle("onAttach: ", activity);

    if (activity instanceof SlideListener)
    {
      try
      {
        onPageListener = (SlideListener) activity;
        onPageListener.addTrialTourFragment(this);
      }
      catch (ClassCastException e)
      {
        throw new ClassCastException(activity.toString()
            + " must implement OnPageListener");
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (onPageListener != null)
    {
      onPageListener.onSlideToggle(true);
    }
  }

  /**
   * All the tours that can be shown to the user. Each tour creates the fragment that
   * displays it.
   */
  public enum Tours
  {
    CM1
    {
      @Override
      Fragment newFragment(Context context)
      {
        log.d("Creating fragment for CM1");
        return TutorialIntroAndImageFragment.newInstance(null,
                                       context.getString(R.string.intro_callmanager_01, context.getString(R.string.BRAND_NAME)),
                                       R.drawable.intro_callmanager_01,
                                       false);
      }
    },
    CM2
    {
      @Override
      Fragment newFragment(Context context)
      {
        log.d("Creating fragment for CM2");
        return TutorialIntroAndImageFragment.newInstance(null,
                                       context.getString(R.string.intro_callmanager_02),
                                       R.drawable.intro_callmanager_02,
                                       false);
      }
    };

    /**
     * Create a new instance of the fragment linked to this tour
     *
     * @param context
     *          The application context
     * @return the new instance.
     */

    abstract Fragment newFragment(Context context);
  };

  public static final List<Tours> ECM = new ArrayList<Tours>()
  {
    private static final long serialVersionUID = 6802677600510234225L;

    {
      add(Tours.CM1);
      add(Tours.CM2);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    ArrayList<Tours> toAddTourList = new ArrayList<Tours>();
    toAddTourList.addAll(ECM);

    View view = inflater.inflate(R.layout.tour_gallery, container, false);

    // create fragments from tour_gallery
    tourPager = (ViewPager) view.findViewById(R.id.view_pager);

    CirclePageIndicator tutorialCircleIndicator = (CirclePageIndicator) view.findViewById(R.id.tutorial_circle_indicator);
    tutorialCircleIndicator.setViewPager(tourPager, this);

    setAdapter(toAddTourList);

    return view;
  }

  /**
   * Creates the adapter for the fragment and activity. Extends FragmentPagerAdapter, which stores
   * the fragment objects in memory and destroys their view while maintaining its state. This way
   * both the fragments are created and added to the view for displaying.
   *
   * @param toursList
   *          The tours
   */
  private void setAdapter(ArrayList<Tours> toursList)
  {
    if (!toursList.isEmpty())
    {
      log.d("Got some tours to show");
      TourFragmentPagerAdapter pagerAdapter = new TourFragmentPagerAdapter(parent.getApplicationContext(),
                                                                           getChildFragmentManager(),
                                                                           toursList);
      tourPager.setAdapter(pagerAdapter);
    }
    else
    {
      log.w("No tour to show!");
    }
  }

  /**
   * Called to notify the activity of the currently selected page of the view pager.
   *
   * @param position
   *          The current page number.
   */
  @Override
  public void onSelectedPageChanged(int position)
  {
    if (onPageListener != null)
    {
      if (position == 0)
      {
        onPageListener.onSlideToggle(true);
      }
      else
      {
        onPageListener.onSlideToggle(false);
      }
    }
  }

  /**
   * Called to notify the fragment that the menu has been closed
   */
  public void onMenuClose()
  {
    onSelectedPageChanged(tourPager.getCurrentItem());
  }

  /**
   * Fragment adapter to display the different tours. Note that FragmentPageAdapter is used and
   * not the FragmentStatePagerAdapter.
   */
  private static class TourFragmentPagerAdapter extends FragmentPagerAdapter
  {
    private final ArrayList<Tours> toursList;
    private final Context context;

    /**
     * @param context
     *          The application context
     * @param fm
     *          The fragment manager
     * @param toursList
     *          The tours list.
     */
    public TourFragmentPagerAdapter(Context context, FragmentManager fm, ArrayList<Tours> toursList)
    {
      super(fm);
      log.d("TourFragmentPagerAdapter constructor");
      this.toursList = toursList;
      this.context = context;
    }

    @Override
    public Fragment getItem(int index)
    {
      log.d("getItem: index ", index);
      return toursList.get(index).newFragment(context);
    }

    @Override
    public int getCount()
    {
      int count = toursList.size();
      log.d("getCount: ", count, " tours");
      return count;
    }

  }
}
