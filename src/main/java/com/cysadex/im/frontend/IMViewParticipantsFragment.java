/*
 * Lists a group chat's participants and lets the user open, add or ban them. The rows come from a
 * cursor loader on a content URI built from the conversation id in the hosting activity's intent.
 * The intent's "read only" flag is read when the fragment attaches; it hides the add-participants
 * menu item and is passed on when a contact is viewed. onActivityCreated must set the conversation
 * id and URI before the loader starts, because onCreateLoader queries that URI and the adapter
 * then receives each cursor the loader delivers. A ban goes through a confirmation dialog that
 * starts AppService with a ban action, and only while GroupChatManager still reports the chat as
 * active.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMProvider;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.log.Logger;

/**
 * Fragment to display the participants in a group chat, with options to add and remove participants
 * if the group chat is not read-only.
 */
public class IMViewParticipantsFragment extends IMParticipantsFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final Logger log = new Logger(IMViewParticipantsFragment.class);

  // Request code to be used to distinguish intents for viewing a group chat's contacts or its
  // participants.
  static final int REQUEST_CODE_VIEW_IM_CONTACTS = 1001;

  /**
   * Created in createParticipantsAdapter and fed by onLoadFinished and onLoaderReset; list clicks
   * and the context menu read rows from it by position.
   */
  private IMViewParticipantsAdapter mAdapter;
  private Uri mUri;
  /**
   * Taken from the intent's "read only" extra, false when absent; when true the add-participants
   * item stays hidden and contact views are opened read-only.
   */
  private boolean readOnly;
  private MaxBroadcastReceiver failedToBanParticipantReceiver;

  @BindView(R.id.group_details_toolbar) Toolbar toolbar;
  @BindView(R.id.group_container) View groupContainer;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    log.lifecycle("onAttach: ", activity);

    readOnly = activity.getIntent().getBooleanExtra("read only", false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Get the ID of the conversation whose participants we are displaying.
    mConversationId = getActivity().getIntent().getStringExtra("conversation id");

    // Create the URI that will be used to load the data.
    mUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI,
                                mConversationId);
    // Runs only after mConversationId and mUri are set, and the loader starts after it, because
    // onCreateLoader reads mUri.
    super.onActivityCreated(savedInstanceState);
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onStart() {
    super.onStart();

    ((TextView) noItems().findViewById(R.id.emptyText)).setText
      (getActivity().getString(R.string.conversation_has_no_participants));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // Unregisters the receiver only when one is held and clears the field, so a later pause does
    // not unregister it a second time.
    if (failedToBanParticipantReceiver != null) {
      failedToBanParticipantReceiver.unregister(context);
      failedToBanParticipantReceiver = null;
    }
    super.onPause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The request code is not checked, so an OK result from any activity started here, such as the
    // add-participants screen started with code 101, removes this activity.
    if (resultCode == Activity.RESULT_OK) {
      // If the result is OK, remove this activity from the back stack.
      removeActivityFromBackStack();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.add_group_chat_participants_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem addParticipantsItem = menu.findItem(R.id.chats_add_participants);
    // Shown only when the chat is still active and the screen is not read-only; for example, a
    // read-only view of an active chat hides it.
    addParticipantsItem.setVisible((GroupChatManager.isGroupChatActive(getActivity(),
                                                                       mConversationId) &&
                                    !readOnly));

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemSelected;
    switch (item.getItemId()) {
      case R.id.chats_add_participants:
        log.user("Add Participants");
        startActivityForResult(new Intent(getActivity(), IMAddParticipantsActivity.class)
                                 .putExtra("conversation id", mConversationId),
                               101);
        itemSelected = true;
        break;

      default:
        itemSelected = super.onOptionsItemSelected(item);
    }

    return itemSelected;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The adapter item is read as a cursor for the clicked row, which fromParticipantEntry turns
    // into a roster entry.
    Cursor cursor = (Cursor) mAdapter.getItem(position);

    JidRosterEntry entry = JidRosterEntry.fromParticipantEntry(context, cursor);

    // A buddy opens the contact view with the read-only flag passed through; anyone else is
    // offered as a new IM contact by JID.
    if (entry.isABuddy) {
      IMContactsHelper.viewContact(getActivity(), entry, false, false, readOnly);
    } else {
      // Not a buddy, so offer to add them as a contact.
      log.user("Add contact");
      AnalyticsAgent.logEvent("IM start add contact");
      IMContactsHelper.addIMContact(context, entry.getJid());
    }
  }

  @Override
  protected void createParticipantsAdapter() {
    mAdapter = new IMViewParticipantsAdapter(context, contactImageLoader, this);
    setListAdapter(mAdapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // The view returned by the superclass is discarded; this fragment's own layout, inflated
    // without a parent, is returned instead.
    super.onCreateView(inflater, container, savedInstanceState);
    final View detailsFragment = inflater.inflate(R.layout.im_view_participants_list, null);

    // Binding must run before setupToolbar, which uses the bound toolbar field.
    ButterKnife.bind(this, detailsFragment);
    setupToolbar();

    // Keep the soft keyboard hidden on this screen.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    log.user("View participants");
    AnalyticsAgent.logEvent("IM view contacts");

    return detailsFragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // groupContainer was bound in onCreateView, so it can be hidden here once the view exists.
    groupContainer.setVisibility(View.GONE);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Returns false when this fragment is not the visible one, leaving the selection to other
    // fragments; otherwise the row under the context menu becomes the ban target.
    if (getUserVisibleHint()) {
      log.user("Clicked 'Remove from Group'");
      android.widget.AdapterView.AdapterContextMenuInfo info =
        (android.widget.AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      Cursor cursor =
        (Cursor) mAdapter.getItem(info.position);
      JidRosterEntry entry = JidRosterEntry.fromParticipantEntry(context, cursor);

      final String displayName = entry.getDisplayName();

      // The user may have left the group chat on another client.  Only send a ban participant
      // request if the group chat is still active; otherwise show an error.
      if (GroupChatManager.isGroupChatActive(getActivity(), mConversationId)) {
        // Runs only when the user confirms; the service intent carries the conversation id, the
        // participant's JID and the display name.
        DialogInterface.OnClickListener callback =
          (dialog, which) -> {
            AnalyticsAgent.logEvent("IM remove participant");
            Intent serviceIntent =
              new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.BAN_GROUP_CHAT_PARTICIPANT")
                .putExtra("conversation id", mConversationId)
                .putExtra("remote jid", entry.getJid())
                .putExtra("participant name", displayName);
            getActivity().startService(serviceIntent);
          };
        ConfirmDialogFragment.newInstance(this,
                                          getString(R.string.im_ban_participant_title),
                                          getString(R.string.im_ban_participant_message,
                                                    displayName),
                                          getString(R.string.im_ban_participant_positive_button_text),
                                          callback,
                                          "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskBanParticipant").
          show();
      } else {
        log.i("User has left group chat on another client, show error");
        // The chat is no longer active, so only a failure dialog naming the participant is shown
        // and nothing is sent to the service.
        new AlertDialog.Builder(context)
          .setTitle(R.string.im_ban_participant_failed_title)
          .setMessage(getString(R.string.im_ban_participant_failed_message, displayName))
          .setPositiveButton(R.string.global_OK, null)
          .show();
      }
      // Returns true in both branches, so the selection counts as handled whether or not a ban was
      // requested.
      return true;
    }
    return false;
  }

  private void setupToolbar() {
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setTitle(R.string.menu_view_chat_participants);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    // The back arrow acts like the system back button for the hosting activity.
    toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
  }

  /**
   * Does the same row-to-entry conversion that the click handlers do inline.
   */
  protected JidRosterEntry getParticipant(Cursor cursor) {
    return JidRosterEntry.fromParticipantEntry(context, cursor);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    log.i("onCreateLoader ", id);

    // Hides the list until onLoadFinished shows it again.
    setListShown(false);
    // Passes no selection or arguments: the conversation is chosen by the id appended to mUri, and
    // rows come sorted by ParticipantViewQuery.ORDER.
    return new IMChatsCursorLoader(context,
                                   mUri,
                                   ParticipantViewQuery.PROJECTION,
                                   null,
                                   null,
                                   ParticipantViewQuery.ORDER);
  }


  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    log.i("onLoadFinished ", loader.getId(), " size ", data == null ? "null" : data.getCount());
    // Swap the new cursor in.
    mAdapter.swapCursor(data);

    // The list should now be shown.
    if (isResumed()) {
      // Animates only when the fragment is resumed; while it is still being created, the list
      // appears without animation.
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }


  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    log.i("onLoaderReset ", loader.getId());

    // The last cursor is about to be closed, so stop using it.
    mAdapter.swapCursor(null);
  }

  public interface ParticipantViewQuery {
    /**
     * Sorts by name ignoring case, so "alice" comes before "Bob".
     */
    String ORDER = "name COLLATE NOCASE";

    /**
     * Reuses the participant projection of JidRosterEntry, the class whose fromParticipantEntry
     * converts each row.
     */
    String[] PROJECTION = JidRosterEntry.ParticipantQuery.PROJECTION;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Deliberately empty.
  }
}
