/*
 * Base activity for a tabbed contacts screen: a pager of contacts, call log and dialer pages,
 * switched only from a bottom navigation bar, plus a search bar whose debounced text is
 * republished through searchObservable to any subscriber. onCreate decides which tab to show. The
 * pager, toolbar and navigation are built only later in onServiceConnected, once the account
 * interface is available, and only when the activity was not opened for a single tab. Lifecycle,
 * key and service events are forwarded to a TabHelper created first in onCreate. Subclasses supply
 * the default tab and the title.
 */
package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoadingSpinnerReceiver;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.Searchable;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.BrandedBottomNavigation;
import com.cysadex.util.frontend.NoSwipePager;
import com.cysadex.vm.exceptions.AccountException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Observer;
import java.util.concurrent.TimeUnit;

public abstract class AbstractTabActivity extends LoggedInActivity implements Searchable, Observer {
  private static final Logger log = new Logger(AbstractTabActivity.class);
  protected TabHelper mHelper;
  protected TabEnum mCurrentTab;
  protected Fragment mCurrentFragment;
  protected boolean showSingleTab;
  private TabEnum tabToDisplayWhenReady;
  private NoSwipePager viewPager;
  private Toolbar toolbar;
  private ImageView searchIcon;
  /**
   * Receives each settled search string; searchObservable exposes it read-only.
   */
  private final PublishSubject<String> searchSubject = PublishSubject.create();
  /**
   * Holds the search subscription so onDestroy can dispose it.
   */
  private final CompositeDisposable compositeDisposable = new CompositeDisposable();
  @BindView(R.id.add_call_bottom_navigation)
  BrandedBottomNavigation bottomNavigation;
  @BindView(R.id.contacts_search_toolbar)
  LinearLayout contactsSearchToolbar;
  @BindView(R.id.contacts_search_edit_text)
  EditText contactsSearchEditText;
  private LoadingSpinnerReceiver loadingSpinnerReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mHelper = new TabHelper(this);
    // Window features must be requested before content is added, hence before super.onCreate and
    // setContentView.
    if (!getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS)) {
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    super.onCreate(savedInstanceState);

    // Registered here and unregistered in onDestroy, which also nulls it so it is not unregistered
    // twice.
    loadingSpinnerReceiver = new LoadingSpinnerReceiver(this);
    loadingSpinnerReceiver.register();

    setContentView(R.layout.tab_content_frame);
    // Binding must follow setContentView so the views exist, and the search subscription below
    // needs contactsSearchEditText already bound.
    ButterKnife.bind(this);
    viewPager = findViewById(R.id.add_call_view_pager);
    toolbar = findViewById(R.id.add_call_toolbar);
    searchIcon = toolbar.findViewById(R.id.main_menu_search);
    setSupportActionBar(toolbar);
    compositeDisposable.add(searchDisposable());

    // Figure out what tab we need to load
    Intent intent = getIntent();
    // The tab is chosen in this order: the TabId extra, then the TabIdToFocus extra, then the tab
    // saved in the instance state, then the subclass default. For example, a restart after
    // rotation with no extras takes the branch that reads "current_tab".
    tabToDisplayWhenReady = null;
    showSingleTab = false;
    if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId")) {
      // Tab provided in intent
      TabEnum tabIdFromIntent = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId");
      log.i("Tab to open ", tabIdFromIntent, " retrieved from intent extras");
      tabToDisplayWhenReady = tabIdFromIntent;
      // Single-tab mode makes onServiceConnected skip building the pager and the navigation.
      showSingleTab = true;
    } else if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus")) {
      TabEnum tabIdFromIntent = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus");
      log.i("Tab to focus ", tabIdFromIntent, " retrieved from intent extras");

      // The extra has been used, so it is removed from the intent.
      intent.removeExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus");

      tabToDisplayWhenReady = tabIdFromIntent;
    } else if (savedInstanceState != null
        && savedInstanceState.containsKey("current_tab")) {
      TabEnum tabIdFromSavedInstance = (TabEnum) savedInstanceState
          .getSerializable("current_tab");
      log.i("Tab to open ", tabIdFromSavedInstance,
          " retrieved from previous saved instance");
      tabToDisplayWhenReady = tabIdFromSavedInstance;
    } else {
      tabToDisplayWhenReady = getDefaultTab();
    }

    mHelper.onCreate(savedInstanceState);
  }

  private void setupBottomNavigation() {
    setFavoritesVisible(true);
    // Items are added in the order contacts, call log, dialer, so navigation positions 0, 1 and 2
    // match the pager pages in that order.
    AHBottomNavigationItem bottomNavigationContacts = new AHBottomNavigationItem(
        getString(TabEnum.CONTACTS.getTabNameResId()),
        getResources().getDrawable(TabEnum.CONTACTS.getTabIconResId())
    );
    AHBottomNavigationItem bottomNavigationCallLog = new AHBottomNavigationItem(
        getString(TabEnum.CALLLOG.getTabNameResId()),
        getResources().getDrawable(TabEnum.CALLLOG.getTabIconResId())
    );
    AHBottomNavigationItem bottomNavigationDialer = new AHBottomNavigationItem(
        getString(TabEnum.DIALER.getTabNameResId()),
        getResources().getDrawable(TabEnum.DIALER.getTabIconResId())
    );
    bottomNavigation.addItem(bottomNavigationContacts);
    bottomNavigation.addItem(bottomNavigationCallLog);
    bottomNavigation.addItem(bottomNavigationDialer);

    bottomNavigation.setOnTabSelectedListener((position, wasSelected) -> {
      // Only the contacts page shows the search icon. A position outside 0 to 2 changes nothing,
      // and returning true accepts the selection either way.
      switch (position) {
        case 0:
          viewPager.setCurrentItem(0);
          searchIcon.setVisibility(View.VISIBLE);
          break;
        case 1:
          viewPager.setCurrentItem(1);
          searchIcon.setVisibility(View.GONE);
          break;
        case 2:
          searchIcon.setVisibility(View.GONE);
          viewPager.setCurrentItem(2);
          break;
      }
      return true;
    });
  }

  private Disposable searchDisposable() {
    // Each keystroke restarts the 300 ms timer, so typing "abc" quickly sends a single "abc"
    // rather than "a", "ab" and "abc".
    return RxTextView.textChanges(contactsSearchEditText)
        // Delay emitting anything for 300 ms to bundle changes
        .debounce(300, TimeUnit.MILLISECONDS)
        // Subscribe on main thread, as view bindings require
        .subscribeOn(AndroidSchedulers.mainThread())
        // Call events happen on main thread
        .observeOn(AndroidSchedulers.mainThread())
        // Forward to PublishSubject
        .subscribe(textViewTextChangeEvent -> searchSubject.onNext(textViewTextChangeEvent.toString()));
  }

  private void setFavoritesVisible(boolean visible){
    // Does nothing until onServiceConnected has set the adapter, which never happens in single-tab
    // mode, or while the adapter has no contacts fragment to return.
    AddCallPagerAdapter adapter = (AddCallPagerAdapter) viewPager.getAdapter();
    if (adapter != null) {
      ContactsListFragment contactsFragment = adapter.getFragment(ContactsListFragment.class);
      if (contactsFragment != null) {
        contactsFragment.setShowFavourites(visible);
      }
    }
  }

  private void setupToolbar() {
    ActionBar actionBar = getSupportActionBar();

    // getSupportActionBar is non-null here because onCreate already installed the toolbar with
    // setSupportActionBar.
    actionBar.setDisplayHomeAsUpEnabled(true);

    actionBar.setTitle(R.string.add_transfer_title);
  }

  @OnClick(R.id.main_menu_search)
  public void onSearchPressed() {
    // Favourites and the bottom navigation are hidden while searching; onSearchBackPressed
    // restores both and hides the keyboard.
    setFavoritesVisible(false);
    contactsSearchToolbar.setVisibility(View.VISIBLE);
    bottomNavigation.setVisibility(View.GONE);
    contactsSearchEditText.requestFocus();
    InputMethod.showSoftInput(this, contactsSearchEditText);
  }

  @OnClick(R.id.back_button)
  public void onSearchBackPressed() {
    setFavoritesVisible(true);
    contactsSearchToolbar.setVisibility(View.GONE);
    bottomNavigation.setVisibility(View.VISIBLE);
    InputMethod.hideSoftInput(this);
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open search bar and leaves the activity only when search is already
    // closed.
    if (contactsSearchToolbar.getVisibility() == View.VISIBLE) {
      onSearchBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public Observable<String> searchObservable() {
    // hide stops subscribers from casting back to the subject and pushing their own values.
    return searchSubject.hide();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow goes through onBackPressed, so it also closes search first.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Used in onCreate when neither an intent extra nor saved state names a tab.
   */
  protected abstract TabEnum getDefaultTab();

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    super.onServiceConnected(name, binder);
    log.i("onServiceConnected ", name.getShortClassName());
    // The helper gets the account interface before any tab support check uses it.
    mHelper.onServiceConnected(name, binder, accountInterface);
    if (!showSingleTab) {
      AddCallPagerAdapter pagerAdapter = new AddCallPagerAdapter(getSupportFragmentManager());
      // Swiping is disabled, so pages change only from the bottom navigation; an offscreen limit
      // of 3 keeps all three pages alive while switching.
      viewPager.setPagingEnabled(false);
      viewPager.setOffscreenPageLimit(3);
      viewPager.setAdapter(pagerAdapter);
      setupToolbar();
      setupBottomNavigation();
    }

    try {
      // A null tab, or one the account does not support, falls back to the default from TabEnum;
      // if the support check throws, the tab is left as it was and the error is logged.
      if (tabToDisplayWhenReady == null || !tabToDisplayWhenReady.isSupported(accountInterface, this)) {
        tabToDisplayWhenReady = TabEnum.getDefault(accountInterface, this);
        log.d("No (or invalid) saved tab to display, using branded default: ", tabToDisplayWhenReady.name());
      }
    } catch (AccountException e) {
      log.e("Unable to determine whether saved tab ", tabToDisplayWhenReady.name(),
            " is supported; exception ", e);
    }
  }

  @Override
  public void onDestroy() {
    if (loadingSpinnerReceiver != null) {
      loadingSpinnerReceiver.unregister();
      loadingSpinnerReceiver = null;
    }

    mHelper.onDestroy();
    // clear disposes the search subscription, so no debounced text is delivered after destruction.
    compositeDisposable.clear();
    super.onDestroy();
  }

  protected abstract void updateTitle();

  @Override
  public void onResume() {
    log.i("onResume ", getIntent(), " ", getIntent().getExtras());
    if (getIntent().hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus")) {
      TabEnum tabIdFromIntent = (TabEnum) getIntent().getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus");
      log.i("Tab to focus ", tabIdFromIntent, " retrieved from intent extras");

      // Once this intent extra has been used, it is removed so the same value isn't used again.
      getIntent().removeExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus");
    }
    mHelper.onResume(mCurrentTab);
    super.onResume();
  }

  @Override
  protected void onPause() {
    mHelper.onPause();
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Read back under the same key in onCreate. If no tab was current, null is saved, and
    // onServiceConnected later replaces that null with the default.
    savedInstanceState.putSerializable("current_tab", mCurrentTab);

    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The helper sees the key first. Back falls through to super only when the helper did not
    // handle it, and any other unhandled key returns false.
    boolean handled = mHelper.onKeyUp(keyCode, event, mCurrentFragment);
    if ((!handled) && keyCode == KeyEvent.KEYCODE_BACK) {
      handled = super.onKeyUp(keyCode, event);
    }

    return handled;
  }
}
