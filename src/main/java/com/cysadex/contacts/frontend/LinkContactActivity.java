/*
 * Hosts the contact-linking list under a toolbar with a search bar that stays hidden until the
 * search menu item is tapped. On first creation it adds LinkContactFragment under a fixed tag and
 * copies the contact id from the launching intent into the fragment's arguments. Text typed in the
 * search field is debounced and pushed into a subject, which searchObservable exposes so listeners
 * get search terms through the Searchable interface. The subscription is held in a composite
 * disposable that is cleared in onDestroy.
 */
package com.cysadex.contacts.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class LinkContactActivity extends LoggedInActivity implements Searchable {

    /**
     * Key for the intent extra and for the fragment argument; a missing extra is passed on as 0.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";
    /**
     * Tag used to find the fragment again in onSearchRequested.
     */
    private static final String FRAGMENT_NAME = "linkContactFragment";

    @BindView(R.id.activity_link_contact_toolbar)
    Toolbar toolbar;
    @BindView(R.id.activity_link_contact_toolbar_back)
    ImageView buttonBack;

    @BindView(R.id.contacts_search_toolbar_root)
    LinearLayout contactsSearchToolbar;
    @BindView(R.id.search_edit_text)
    EditText contactsSearchEditText;

    /**
     * Fed only by the text watcher; hide() stops subscribers from pushing values into it.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_contact_activity);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        buttonBack.setOnClickListener(v -> onBackPressed());

        // Skipped on recreation because the fragment manager restores the fragment together with
        // its arguments.
        if (savedInstanceState == null) {
            LinkContactFragment linkContactFragment = new LinkContactFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                           .add(R.id.link_contact_fragment_holder,
                                   loggedInHelper.setFragmentMailboxId(linkContactFragment), FRAGMENT_NAME)
                           .commit();

            // Arguments are filled after commit, and a commit runs later, so the fragment's
            // onCreate still sees the id; the code expects setFragmentMailboxId to have left a
            // non-null bundle.
            Bundle args = linkContactFragment.getArguments();
            args.putLong(EXTRA_CONTACT_ID, getIntent().getLongExtra(EXTRA_CONTACT_ID, 0));
            linkContactFragment.setArguments(args);
        }

        compositeDisposable.add(searchDisposable());
    }

    @Override
    protected void onDestroy() {
        // Disposing the subscription stops the text watcher from feeding the subject after the
        // activity is gone.
        compositeDisposable.clear();
        super.onDestroy();
    }

    private Disposable searchDisposable() {
        // Each keystroke restarts a 300 ms timer and only the text present when typing pauses is
        // forwarded, so typing "ann" quickly emits one "ann"; debounce emits on a background
        // thread, and observeOn brings delivery back to the main thread.
        return RxTextView.textChanges(contactsSearchEditText)
                .debounce(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(textChanged -> searchSubject.onNext(textChanged.toString()));
    }

    private void hideSearchToolbar() {
        contactsSearchToolbar.setVisibility(View.GONE);
    }

    @OnClick(R.id.search_back_button)
    public void onSearchBackPressed() {
        // Hides the bar and keyboard but leaves the typed text, and the last search term, in
        // place.
        hideSearchToolbar();
        InputMethod.hideSoftInput(this, contactsSearchEditText);
    }

    @Override
    public Observable<String> searchObservable() {
        return searchSubject.hide();
    }

    @Override
    public boolean onSearchRequested() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_NAME);

        if (fragment != null) {
            // The cast assumes only a LinkContactFragment is ever added under this tag.
            return ((LinkContactFragment)fragment).onSearchRequested();
        } else {
            return super.onSearchRequested();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.link_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.link_contact_search: {
                // Reveals the bar, focuses the field and opens the keyboard so the user can type
                // at once.
                contactsSearchToolbar.setVisibility(View.VISIBLE);
                contactsSearchEditText.requestFocus();
                InputMethod.showSoftInput(LinkContactActivity.this, contactsSearchEditText);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
