package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.LoggedInListFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import org.koin.java.KoinJavaComponent;

/**
 * Base list fragment for IM participant screens. Subclasses build their adapter only once the
 * service is bound. The loading and empty-text hooks are no-ops, so noItems() alone supplies the
 * empty state.
 */
public abstract class IMParticipantsFragment extends LoggedInListFragment {
    private static final Logger log = new Logger(IMParticipantsFragment.class);

    protected final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
    protected String mConversationId;
    protected Context context;
    protected AbstractContactImageLoader<Long> contactImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Created here and released in onDestroy. The Handler takes the looper of the thread
        // running onCreate.
        contactImageLoader = new IDContactImageLoader(context, new Handler(), ImageSize.SMALL);
        setHasOptionsMenu(true);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Subclasses build the adapter only after the superclass has handled the connection.
        createParticipantsAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log.d("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());
    }

    // Show our own empty view when the list has no items.
    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because getListView() needs the fragment's view to exist.
        getListView().setEmptyView(noItems());
    }

    @Override
    public void setListShown(boolean shown) {
        // We don't need a loading view
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        // We don't need a loading view
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // Empty text is not used; noItems() supplies the empty view.
    }

    protected View noItems() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a root attaches the layout to the list's parent and returns that parent,
        // so the lookup below searches the whole parent. It is attached only once; later calls
        // find the copy already there.
        ViewGroup parent = (ViewGroup) getListView().getParent();
        View empty = parent.findViewById(android.R.id.empty);
        if (empty == null) {
            empty = inflater.inflate(R.layout.im_log_empty_view, parent).findViewById(android.R.id.empty);
        }
        return empty;
    }

    @Override
    public void onDestroy() {
        // The image loader is released before the superclass tears the fragment down.
        contactImageLoader.onDestroy();
        super.onDestroy();
    }

    protected abstract void createParticipantsAdapter();

    public String getConversationId() {
        return mConversationId;
    }

    /**
     * Called when the back button is pressed.
     * This will clear the text in the search bar if there is text.
     * If the search bar is empty, it will return false so that the back button behaves as normal.
     */
    @Override
    public boolean onBackPressed() {
        // Returns true only when there was search text to clear, which consumes the back press;
        // otherwise back behaves normally.
        log.user("onBackPressed");
        boolean clearText = false;
        if (inputSearch != null &&
            inputSearch.getText() != null &&
            !Strings.isEmpty(inputSearch.getText().toString())) {
            clearText = true;
            inputSearch.setText("");
        }
        return clearText;
    }

    public void removeActivityFromBackStack() {
        // The hosting activity finishes with RESULT_OK and hands back its own starting intent as
        // the result data.
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    // Keep a reference to the search input field to support clearing the search field when
    // the back button is pressed
    protected EditText inputSearch;
}
