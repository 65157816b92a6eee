/*
 * Shows the trash folder (folder 2) as a message list on top of the shared list fragment base,
 * adding an Empty button and a restore-all menu item. onCreate registers a local broadcast
 * receiver that toasts restore failures and shows the activity's indeterminate progress bar while
 * trash work is running, and onDestroy unregisters it. The Empty button opens a confirmation
 * dialog whose target fragment is this one; confirming calls emptyTrash, which deletes every
 * message in folder 2, switches to the inbox tab and finishes the activity. The button's enabled
 * state is recomputed from the adapter count when the service connects and after each load
 * finishes.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.WorkItemCategories;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

/**
 * Displays the list of items that are in the trash.
 */
public class DeletedItemsListFragment extends AbstractMessageListFragment
{
  private static final Logger log = new Logger(DeletedItemsListFragment.class);
  /**
   * Key for a saved long that onCreate reads back from a restored state and only logs;
   * Bundle.getLong gives 0 when the key is absent.
   */
  private static final String SYNC_TIME_KEY = "trashsynctime";

  /**
   * Created and registered in onCreate, then unregistered and set to null in onDestroy, so the
   * null check there stops a second unregister.
   */
  private DeletedItemsBroadcastReceiver receiver;
  /**
   * Stays null until onViewCreated runs, so setEmptyButtonEnabledness checks for null to cover
   * service or loader callbacks that arrive before the view exists.
   */
  private TextView emptyButton;

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The analytics event is logged only on a fresh create, not when the fragment is rebuilt from
    // saved state.
    if (savedInstanceState == null)
    {
      // Log a PA event now. If we're resuming the Activity, we can ignore it.
      AnalyticsAgent.logEvent("VM open trash");
    }

    receiver = new DeletedItemsBroadcastReceiver();
    receiver.register();

    if (savedInstanceState != null)
    {
      long syncTime = savedInstanceState.getLong(SYNC_TIME_KEY);
      log.d("restored last sync ", syncTime);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    view.findViewById(R.id.trashEmpty).setVisibility(View.VISIBLE);

    setShouldShowInitVM(false);

    emptyButton = (TextView) view.findViewById(R.id.emptyButton);

    emptyButton.setOnClickListener((btn) ->
    {
      log.user("Pressed empty button");

      // Create the Dialog
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      // Putting the dialog's transaction on the back stack lets Back dismiss the dialog by popping
      // it.
      ft.addToBackStack(null);

      // Create and show the dialog
      ConfirmEmptyDialogFragment newFragment = ConfirmEmptyDialogFragment.newInstance();
      // The dialog finds its way back to this fragment through the target, so its confirm button
      // can reach the private emptyTrash method.
      newFragment.setTargetFragment(this, 0);
      newFragment.show(ft, "ConfirmEmptyDialog");
    });

    // Pull-to-refresh is turned off and any running refresh indicator is cleared for the trash
    // list.
    mSwipeRefresh.setEnabled(false);
    mSwipeRefresh.setRefreshing(false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Long-pressing a row builds its menu through addContextMenuItems below.
    registerForContextMenu(getListView());
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    super.onServiceConnected(className, service);
    setEmptyButtonEnabledness();
  }

  /**
   * Enable or disable the "Empty" button, depending on whether or not there are any deleted items.
   */
  private void setEmptyButtonEnabledness()
  {
    if (emptyButton != null)
    {
      // An empty list disables the button, so the confirmation dialog cannot be opened when there
      // is nothing to delete.
      if (mAdapter.getCount() == 0)
      {
        log.i("No deleted items - disabling empty button");
        emptyButton.setEnabled(false);
      }
      else
      {
        log.i("Have deleted items - enabling empty button");
        emptyButton.setEnabled(true);
      }
    }
  }

  @Override
  protected Cursor getListCursor()
  {
    return messageListInterface.getDeletedMessages();
  }

  @Override
  protected void addContextMenuItems(ContextMenu menu,
                                     AdapterView.AdapterContextMenuInfo info,
                                     boolean isPlayable)
  {
    log.user("Show Deleted Messages context menu");

    maybeAddCallBackMenuItem(menu, info, isPlayable);
    // Items appear in the order they are added: call back, permanent delete (id 1), reply, restore
    // (id 10), contact, with the optional ones added only when the helper methods choose to.
    menu.add(0, 1, 0, getString(R.string.menu_delete_perm));
    maybeAddReplyMenuItem(menu, info, isPlayable);
    menu.add(0, 10, 0, getString(R.string.menu_restore));
    maybeAddContactMenuItem(menu, info, isPlayable);
  }

  // Inflate the menu from our XML resource
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    log.d("Create options menu");
    inflater.inflate(R.menu.deleted_list_menu, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

    // Despite the name, this is true only when the interface is bound and the folder's list has at
    // least one message, so Restore All is disabled on an empty trash.
    boolean connected =
      (messageListInterface != null) &&
      (messageListInterface.getMessageList(mFolder).getCount() != 0);
    menu.findItem(R.id.deleted_list_menu_restore_all).setEnabled(connected);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    boolean success = true;

    if (id == R.id.deleted_list_menu_restore_all)
    {
      log.user("Undeleting all messages");
      messageListInterface.undeleteAllMsgs();

      // The loader is restarted only while the fragment is attached, because the loader manager
      // needs an attached fragment; the restart reloads the list after the undelete.
      if (isAdded())
      {
        getLoaderManager().restartLoader(1, null, this);
      }
    }
    else
    {
      log.d("unknown menu item");
      // success starts as true, so for any other item the result is exactly what the base class
      // returns.
      success &= super.onOptionsItemSelected(item);
    }
    return success;
  }

  @Override
  protected void userDeleteMsg(long id)
  {
    messageListInterface.deleteMsg(mFolder, id);
  }

  @Override
  protected boolean needsSync(ContentValues cv)
  {
    // Every change made from the trash list is reported as needing a sync, whatever the content
    // values hold.
    return true;
  }

  @Override
  public void onDestroy()
  {
    // The receiver is released before the base class tears down, so no broadcast reaches a
    // destroyed fragment.
    if (receiver != null)
    {
      log.d("Activity finishing, unregister the receiver");
      receiver.unregister();
      receiver = null;
    }
    super.onDestroy();
  }

  /**
   * Empty the trash completely. This cannot be undone.
   */
  private void emptyTrash()
  {
    log.d("Emptying trash");
    // Deletes every message in folder 2, the same folder number that getFolder returns, and this
    // cannot be undone.
    messageListInterface.deleteAllMsgs(2);

    // With REORDER_TO_FRONT, an inbox activity that is already running is brought forward instead
    // of a new one being started, and then this activity finishes.
    PrimaryUIManager.showTab(parent, TabEnum.INBOX, mMailboxId, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    parent.finish();
  }

  /**
   * Broadcast receiver which listens for:
   * - Doing work intents. If we are currently doing trash work then show the progress bar.
   *   If not, hide it.
   * - Restore failed intents. In that case, toast the failure reason.
   */
  private class DeletedItemsBroadcastReceiver extends MaxMultiLocalBroadcastReceiver
  {
    @Override
    protected IntentFilter getIntentFilter()
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DOING_WORK");
      filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RESTORE_MESSAGE_FAILED");
      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Both handled actions read from the extras, so the sender has to attach them.
      Bundle extras = intent.getExtras();
      String action = intent.getAction();

      if (action.equals("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RESTORE_MESSAGE_FAILED"))
      {
        log.d("Received broadcast for restore message failed action");

        int resId = extras.getInt("resid");
        toaster.showToast(resId, Toast.LENGTH_LONG);
      }
      else if (action.equals("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DOING_WORK"))
      {
        log.d("Received intent saying we are processing a WorkItem for this mailbox");

        String workItemsString =
          extras.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.WorkItemCategories");

        boolean[] categories;
        // The parsed array is indexed by WorkItemCategories ordinal, so the string must contain an
        // entry at the TRASH position or the lookup below fails.
        categories = Strings.convertCommaSeparatedStringToBooleanArray(workItemsString);

        boolean doingTrash = categories[WorkItemCategories.TRASH.ordinal()];
        // The progress bar is visible only while the broadcast reports trash work in progress, and
        // a later broadcast without it hides the bar again.
        parent.setProgressBarIndeterminateVisibility(doingTrash);
      }
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor c)
  {
    log.i("onLoadFinished ", loader.getId(), " size ", c == null ? "null" : c.getCount());
    super.onLoadFinished(loader, c);
    // Recomputed after each load so the Empty button tracks the current number of rows.
    setEmptyButtonEnabledness();
  }

  @Override
  protected int getFolder()
  {
    // Folder 2 is the trash, and emptyTrash and userDeleteMsg operate on the same folder.
    return 2;
  }

  /**
   * Declared as a static nested class with a public no-argument constructor so the framework can
   * recreate the dialog, for example after a rotation.
   */
  public static class ConfirmEmptyDialogFragment extends MaxDialogFragment
  {
    private static final String TAG = "ConfirmEmptyDialog";

    public ConfirmEmptyDialogFragment() {}

    public static ConfirmEmptyDialogFragment newInstance()
    {
      return new ConfirmEmptyDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      // The base dialog returned here is discarded; only the AlertDialog built below is shown.
      super.onCreateDialog(savedInstanceState);

      // Create the dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setTitle(R.string.deleted_items_empty_title);
      builder.setMessage(R.string.deleted_items_empty_text);
      builder.setNegativeButton(
        R.string.deleted_items_empty_cancel,
        (dialog, id) ->
          {
            log.user("Cancelled emptying trash");
          });
      // The cast assumes the target was set to a DeletedItemsListFragment, which onViewCreated
      // does before showing the dialog.
      builder.setPositiveButton(
        R.string.deleted_items_empty_confirm,
        (dialog, id) ->
        {
          log.user("Confirmed deletion of emptying trash");
          ((DeletedItemsListFragment)this.getTargetFragment()).emptyTrash();
        });

      return builder.create();
    }
  }
}
