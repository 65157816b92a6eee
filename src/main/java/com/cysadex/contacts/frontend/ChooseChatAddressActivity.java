/*
 * Hosts ChooseChatAddressFragment under a toolbar with a back button and a hideable search bar,
 * and supplies search text to that fragment through Searchable. Text typed in the search field is
 * debounced and pushed into a PublishSubject, whose read-only view searchObservable returns. The
 * subscription lives in a CompositeDisposable that onDestroy clears. The options-menu search item
 * reveals the bar and shows the keyboard; the bar's own back control hides both. The fragment is
 * added only on a fresh start and is found later by its tag so search requests can be forwarded to
 * it.
 */
package com.cysadex.contacts.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class ChooseChatAddressActivity extends LoggedInActivity implements Searchable {

    private static final Logger log = new Logger(ChooseChatAddressActivity.class);

    /**
     * A PublishSubject replays nothing, so a subscriber only sees queries emitted after it
     * subscribes.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * These fields are not private because the binding class in this package assigns them
     * directly.
     */
    @BindView(R.id.activity_link_contact_with_chat_toolbar) Toolbar toolbar;
    @BindView(R.id.activity_link_contact_with_chat_toolbar_back) ImageView buttonBack;
    @BindView(R.id.contacts_search_toolbar) LinearLayout contactsSearchToolbar;
    @BindView(R.id.contacts_search_edit_text) EditText contactsSearchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_contact_with_chat_activity);
        // Binding must follow setContentView so the views exist, and must precede
        // setSupportActionBar and the click listener, which use the bound fields.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        buttonBack.setOnClickListener(view -> onBackPressed());
        // After recreation the FragmentManager restores the fragment itself; adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            // Create a new instance and add it to the activity
            log.i("onCreate - add fragment");
            ChooseChatAddressFragment fragment = (ChooseChatAddressFragment) loggedInHelper
                    .setFragmentMailboxId(new ChooseChatAddressFragment());
            // The tag given here must match the lookup in onSearchRequested.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.link_contact_with_chat_fragment_holder,
                            fragment,
                            "chooseChatAddressFragment")
                    .commit();
        }
        // Subscribed on every onCreate, including recreation, because each activity instance has a
        // new search field.
        compositeDisposable.add(searchDisposable());
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes the text-change subscription so it stops holding the destroyed
        // activity's views.
        compositeDisposable.clear();
        super.onDestroy();
    }

    private Disposable searchDisposable() {
        // Typing "abc" quickly produces a single "abc" 300 ms after the last keystroke. debounce
        // delivers on a background scheduler, so observeOn returns emissions to the main thread
        // before they reach the subject.
        return RxTextView.textChanges(contactsSearchEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newText -> searchSubject.onNext(newText.toString()));
    }

    @OnClick(R.id.contacts_search_back)
    public void onSearchBackPressed() {
        // Only hides the bar; the entered text is not cleared.
        hideSearchToolbar();
        InputMethod.hideSoftInput(this, contactsSearchEditText);
    }

    private void hideSearchToolbar() {
        contactsSearchToolbar.setVisibility(View.GONE);
    }

    @Override
    public Observable<String> searchObservable() {
        // hide() keeps callers from casting back to the subject and emitting into it.
        return searchSubject.hide();
    }

    @Override
    public boolean onSearchRequested() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("chooseChatAddressFragment");
        // The fragment may be absent, for example before the add transaction has run; the default
        // handling is used then.
        if (fragment != null) {
            return ((ChooseChatAddressFragment) fragment).onSearchRequested();
        } else {
            return super.onSearchRequested();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.link_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId == R.id.link_contact_search) {
            contactsSearchToolbar.setVisibility(View.VISIBLE);
            // Focus is requested first so the keyboard opens for the search field.
            contactsSearchEditText.requestFocus();
            InputMethod.showSoftInput(this, contactsSearchEditText);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
