package com.cysadex.main.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;
import com.cysadex.calllog.frontend.CallLogFragment;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.util.frontend.EmptyOnPageChangeListener;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.InboxListFragment;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the call log, voicemail and fax tabs in one ViewPager. Tabs are rebuilt when the service
 * connects and whenever the class-of-service change broadcast arrives.
 */
public class PhoneFragment extends LoggedInFragment implements
        InboxListFragment.UnreadMessagesCallback
{
    /**
     * Rebuilt on every setTabs call. Stays null until the service has connected while the fragment
     * was added.
     */
    private PhoneFragmentPagerAdapter mAdapter;

    /**
     * The tabs that are shown, in the order they were added.
     */
    private HashSet<Object> mAvailableTabs;

    private InboxListFragment mVoicemailFragment;
    private Unbinder unbinder;

    /**
     * Filled by ButterKnife in onCreateView and set back to null by unbind in onDestroyView. Code
     * that can run outside the view's lifetime checks it for null.
     */
    @BindView(R.id.fragment_phone_view_pager) ViewPager viewPager;
    @BindView(R.id.fragment_phone_tabs) TabLayout tablayout;

    /**
     * Change tab in {@link PhoneFragment}. This is posted to the ViewPager so
     * that it happens asynchronously.
     */
    public void setItem(int index)
    {
        viewPager.post(() -> {
            // The view may have been unbound between posting and running, which nulls viewPager.
            if (viewPager != null)
            {
                viewPager.setCurrentItem(index);
            }
        });
    }

    public static PhoneFragment newInstance()
    {
        return new PhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_phone, container, false);
        // Binding happens once per view. onDestroyView must unbind it, because a second unbind
        // throws.
        unbinder = ButterKnife.bind(this, v);
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Nulls viewPager and tablayout. The fragment can outlive its view, so later callbacks
        // must tolerate nulls.
        unbinder.unbind();
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the register in onServiceConnected.
        messageReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
        super.onServiceConnected(className, service);
        // setTabs needs an attached fragment for getString and getChildFragmentManager.
        if (isAdded())
        {
            messageReceiver.register();
            setTabs();
        }
    }

    @Override
    public void setUnreadVoicemails(int unreadVoicemails)
    {
        // Works only because mAvailableTabs is in the same order as the pager pages.
        int position = Utils.getIndex(mAvailableTabs, TabEnum.INBOX);
        if (position != -1 && tablayout != null)
        {

            TabLayout.Tab tab = tablayout.getTabAt(position);
            // Also covers the single-tab case, where setupWithViewPager was never called and the
            // TabLayout has no tabs.
            if (tab == null)
            {
                return;
            }

            // The custom view is the phone_tab_layout set at the end of setTabs.
            TextView unreadIndicator = tab.getCustomView().findViewById(R.id.unread_indicator);

            // A count of zero hides the badge; any other count is shown as its number.
            if (unreadVoicemails == 0)
            {
                unreadIndicator.setVisibility(View.GONE);
            }
            else
            {
                unreadIndicator.setVisibility(View.VISIBLE);
                unreadIndicator.setText(String.valueOf(unreadVoicemails));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.phone_fragment_menu, menu);
    }

    public void pauseVoicemailFragment()
    {
        if (mVoicemailFragment != null)
        {
            mVoicemailFragment.fragmentPaused();
        }
    }

    public void resumeVoicemailFragment()
    {
        if (mVoicemailFragment != null)
        {
            mVoicemailFragment.fragmentResumed();
        }
    }

    /**
     * If the inbox tab is displayed, resume the voicemail fragment silently.
     */
    public void resumeVoicemailFragmentSilent()
    {
        if (mAdapter != null && viewPager != null)
        {
            Fragment selectedTab = mAdapter.getItem(viewPager.getCurrentItem());
            // Identity check, so the badge fragment is resumed only while the voicemail page is
            // the current one.
            if (selectedTab != null && selectedTab == mVoicemailFragment)
            {
                mVoicemailFragment.fragmentResumedSilent();
            }
        }
    }

    public void clearMissedCalls()
    {
        if (mAdapter != null && viewPager != null)
        {
            Fragment selectedTab = mAdapter.getItem(viewPager.getCurrentItem());
            // Missed calls are cleared only while the call log page is showing.
            if (selectedTab instanceof CallLogFragment)
            {
                MissedCallIntent.get().clear(parent, mMailboxId);
            }
        }
    }

    public void refreshCallLogs()
    {
        if (mAdapter != null && viewPager != null)
        {
            Fragment f = mAdapter.getItem(viewPager.getCurrentItem());
            if (f instanceof CallLogFragment)
            {
                ((CallLogFragment) f).refreshCallLogList();
            }
        }
    }

    /**
     * A final field, so it exists before the first register. Each broadcast rebuilds the adapter
     * and the tabs.
     */
    private final MaxLocalBroadcastReceiver messageReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.COS_CHANGED")
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setTabs();
        }
    };

    /**
     * Safe to call again. A new adapter and a new mAvailableTabs replace the old ones each time.
     */
    private void setTabs()
    {
        // Find which tabs are supported by iterating across all TabEnums.
        Set<TabEnum> supportedTabs = new HashSet<>();
        mAvailableTabs = new LinkedHashSet<>();

        for (TabEnum tabEnum : TabEnum.values())
        {
            // An AccountException from isSupported counts as unsupported, so that tab is left out.
            try
            {
                if (tabEnum.isSupported(
                        accountInterface, parent))
                {
                    supportedTabs.add(tabEnum);
                }
            }
            catch (AccountException e)
            {
                // The tabEnum is not added to the supportedTabs set.
            }
        }

        // Add a PhonePagerItem for each supported tab.
        mAdapter = new PhoneFragmentPagerAdapter(getChildFragmentManager());

        // Pages are added in a fixed order: call log, then inbox, then faxes. mAvailableTabs gets
        // the same order, so set positions equal page positions.
        if (supportedTabs.contains(TabEnum.CALLLOG))
        {
            mAdapter.addItem(new PhonePagerItem(new CallLogFragment(), getString(TabEnum.CALLLOG.getTabNameResId()), TabEnum.CALLLOG));
            mAvailableTabs.add(TabEnum.CALLLOG);
        }

        if (supportedTabs.contains(TabEnum.INBOX))
        {
            mVoicemailFragment = InboxListFragment.voiceMailFragment(this);
            mAdapter.addItem(new PhonePagerItem(mVoicemailFragment, getString(R.string.voicemail_tab_title), TabEnum.INBOX));
            mAvailableTabs.add(TabEnum.INBOX);
        }

        if (supportedTabs.contains(TabEnum.FAXES))
        {
            mAdapter.addItem(new PhonePagerItem(InboxListFragment.faxFragment(), getString(R.string.faxes_tab_title), TabEnum.FAXES));
            mAvailableTabs.add(TabEnum.FAXES);
        }

        // Without a view the adapter is still built, so mAdapter and mAvailableTabs stay current,
        // but nothing is shown.
        if (viewPager == null)
        {
            return;
        }

        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new EmptyOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // When the inbox is unsupported this returns before saving the default tab or
                // clearing missed calls.
                if (mVoicemailFragment == null)
                {
                    return;
                }

                Fragment newFragment = mAdapter.getItem(position);

                // Remembers the selected tab as the default.
                PrimaryUIManager.saveDefaultTab(mAdapter.getPhonePagerItem(position).getTabEnum());

                // Selecting the voicemail page resumes it silently; selecting any other page
                // pauses it.
                if (newFragment instanceof InboxListFragment && mVoicemailFragment == newFragment)
                {
                    mVoicemailFragment.fragmentResumedSilent();
                }
                else
                {
                    // Some other fragment was just selected.
                    // Pause the Inbox fragment.
                    mVoicemailFragment.fragmentPaused();
                }

                if (newFragment instanceof CallLogFragment)
                {
                    MissedCallIntent.get().clear(parent, mMailboxId);
                }
            }
        });

        // Set up tabs - hide them if there is only one
        if (mAdapter.getCount() <= 1)
        {
            tablayout.setVisibility(View.GONE);
        }
        else
        {
            tablayout.setVisibility(View.VISIBLE);

            // Creates one tab per adapter page. The custom views must be set after this call,
            // because the tabs do not exist before it.
            tablayout.setupWithViewPager(viewPager);
            for (int tabCount = 0; tabCount < tablayout.getTabCount(); tabCount++)
            {
                tablayout.getTabAt(tabCount).setCustomView(R.layout.phone_tab_layout);
            }
        }
    }
}
