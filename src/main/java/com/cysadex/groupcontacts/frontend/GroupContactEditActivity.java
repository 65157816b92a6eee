/*
 * Hosts the screen for creating or editing a group contact. onCreate copies the launching intent's
 * action, ID, name, member list and edit flag into an arguments bundle and places a new
 * GroupContactEditFragment in the container with those arguments. It then titles the toolbar from
 * the edit flag. Text typed into the search field is debounced and pushed into a subject, which
 * searchObservable hands out; the fragment subscribes to it in onAttach to restart its contact
 * loader.
 */
package com.cysadex.groupcontacts.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.android.InputMethod;
import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.frontend.IMParticipantsActivity;
import com.cysadex.im.frontend.IMRecipient;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GroupContactEditActivity extends IMParticipantsActivity implements Searchable, Observer {

    @BindView(R.id.contacts_search_toolbar) LinearLayout contactsSearchToolbar;
    @BindView(R.id.contact_search_edit_text_field) EditText contactsSearchEditText;
    /**
     * Relays debounced search text to subscribers; searchObservable returns it through hide(), so
     * callers receive an Observable and cannot push values into it.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Stays false unless the GROUP_CONTACT_EDIT extra is true, so a launch without that extra gets
     * the create title.
     */
    private boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_contact_edit);
        ButterKnife.bind(this);

        // Must come after ButterKnife.bind, because searchDisposable reads contactsSearchEditText,
        // which is null until bound.
        compositeDisposable.add(searchDisposable());

        // Create and add GroupContactEditFragment
        Intent intent = getIntent();
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        Bundle fragmentArgs = new Bundle();

        fragmentArgs.putString(GroupContactEditFragment.ACTION, action);

        if (intent.hasExtra("GROUP_CONTACT_ID")) {
            long groupContactId = extras.getLong("GROUP_CONTACT_ID");
            fragmentArgs.putLong("GROUP_CONTACT_ID", groupContactId);
        }

        if (intent.hasExtra("GROUP_CONTACT_NAME")) {
            String groupContactName = extras.getString("GROUP_CONTACT_NAME");
            fragmentArgs.putString("GROUP_CONTACT_NAME", groupContactName);
        }

        // A list is always put into the arguments, empty when no member extra was sent, so the
        // fragment's getParcelableArrayList("recipients") finds a list.
        ArrayList<IMRecipient> groupContactMember = new ArrayList<>();

        if (intent.hasExtra("GROUP_CONTACT_MEMBER")) {
            ArrayList<IMRecipient> recipients =
                    intent.getParcelableArrayListExtra("GROUP_CONTACT_MEMBER");
            groupContactMember.addAll(recipients);
        }

        if (intent.hasExtra("GROUP_CONTACT_EDIT")) {
            editMode = extras.getBoolean("GROUP_CONTACT_EDIT", false);
        }

        fragmentArgs.putParcelableArrayList("recipients",
                groupContactMember);

        // fragment is an inherited field.
        fragment = new GroupContactEditFragment();
        fragment.setArguments(fragmentArgs);
        // commitAllowingStateLoss commits even after state has been saved, at the cost that the
        // transaction may not be restored.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.fragment_container_group_contact_edit, fragment).commitAllowingStateLoss();

        // Must run after the extras are read, because setupToolbar picks the title from editMode.
        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the text-change subscription stops further search text from reaching
        // searchSubject once the activity is gone.
        compositeDisposable.clear(); // do not send event after destroy
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // Not used
    }

    @Override
    public void onNext(Object o) {
        // Not used
    }

    @Override
    public void onError(Throwable e) {
        // Not used
    }

    @Override
    public void onComplete() {
        // Not used
    }

    private Disposable searchDisposable() {
        // For example, typing "a", "ab" and "abc" less than 300 ms apart emits only "abc", 300 ms
        // after the last key. Debounce emits on the computation scheduler, so observeOn returns
        // delivery to the main thread before onNext on the subject.
        return RxTextView.textChanges(contactsSearchEditText)
                .debounce(300, TimeUnit.MILLISECONDS) // default Scheduler is computation
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchText ->
                {
                    searchSubject.onNext(searchText.toString());
                });
    }

    @OnClick(R.id.group_contact_search)
    public void onSearchPressed() {

        // Reveals the search bar, focuses its field and opens the keyboard on it.
        contactsSearchToolbar.setVisibility(View.VISIBLE);
        contactsSearchEditText.requestFocus();

        InputMethod.showSoftInput(this, contactsSearchEditText);
    }

    @Override
    public Observable<String> searchObservable() {
        return searchSubject.hide();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_group_contact_edit);
        setSupportActionBar(toolbar);
        if (editMode) {
            toolbar.setTitle(getString(R.string.group_contact_edit_toolbar_edit));
        } else {
            toolbar.setTitle(getString(R.string.group_contact_edit_toolbar_create));
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
}
