package com.cysadex.common.frontend;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * ListFragment which wraps its list in a SwipeRefreshLayout, so that it can be
 * swiped down to refresh.
 */
public class SwipeRefreshListFragment extends ListFragment
{
  private SwipeRefreshLayout swipeRefreshLayout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View original = super.onCreateView(inflater, container, savedInstanceState);
    // Requires a non-null container, so the fragment must be added into a view group.
    swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
    // Wraps the ListFragment's own view, so its list, empty view and progress handling are kept
    // unchanged.
    swipeRefreshLayout.addView(original, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return swipeRefreshLayout;
  }

  /**
   * Returns whether a listView can scroll up.
   *
   * @param listView The list view in question
   * @return whether or not the listview can scroll up.
   */
  private static boolean canListViewScrollUp(ListView listView) {
    // A direction of -1 asks whether the list can scroll towards its top.
    return listView.canScrollVertically(-1);
  }

  /**
   * Internal class to represent a SwipeRefreshLayout that contains a ListFragment.
   */
  private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout
  {
    public ListFragmentSwipeRefreshLayout(Context context)
    {
      super(context);
    }

    @Override
    public boolean canChildScrollUp()
    {
      ListView lv = SwipeRefreshListFragment.this.getListView();
      // While the list is hidden, for example when the empty view is showing, a pull always starts
      // a refresh.
      if (lv.getVisibility() == View.VISIBLE) {
        return SwipeRefreshListFragment.canListViewScrollUp(lv);
      } else {
        return false;
      }
    }
  }

  public void setOnRefreshListener (SwipeRefreshLayout.OnRefreshListener listener)
  {
    // These helpers need onCreateView to have run; before that swipeRefreshLayout is null.
    swipeRefreshLayout.setOnRefreshListener(listener);
  }

  public boolean isRefreshing ()
  {
    return swipeRefreshLayout.isRefreshing();
  }

  public void setRefreshing (boolean refreshing)
  {
    swipeRefreshLayout.setRefreshing(refreshing);
  }

  public void setColorScheme (int... colors)
  {
    swipeRefreshLayout.setColorSchemeColors(colors);
  }

  public SwipeRefreshLayout getSwipeRefreshLayout() { return swipeRefreshLayout; }
}
