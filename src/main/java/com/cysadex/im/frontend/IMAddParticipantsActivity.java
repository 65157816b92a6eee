/*
 * Routes an incoming intent to the add-participants fragment, attaching any shared content.
 * onCreate saves the intent and builds a ShareProcessor, then processIntent checks for a file
 * share, then a text share, and otherwise opens the fragment with no shared content. Shared files
 * are first copied into app storage and passed on as a file Uri, while shared text is passed as a
 * string. Every path into the fragment goes through buildAddParticipantsArgs, which adds the
 * meeting and numbers-only flags and a recipient list taken from the intent or looked up from the
 * conversation id.
 */
package com.cysadex.im.frontend;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.common.ManagedCursor;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.im.SimpleContactEntry;
import com.cysadex.im.share.ShareErrorListener;
import com.cysadex.im.share.ShareProcessor;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginHelper;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.util.FileUtils;
import com.cysadex.util.frontend.MessageActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class IMAddParticipantsActivity extends IMParticipantsActivity
        implements ShareErrorListener {

    private static final Logger log = new Logger(LoginActivity.class);

    /**
     * Set in onCreate before processIntent runs. Every later helper reads its extras from here, so
     * none of them may run before onCreate.
     */
    private Intent mIntent;
    private ShareProcessor shareProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();
        // This activity is passed in as the ShareErrorListener, so share refusals come back
        // through onShareError.
        shareProcessor = new ShareProcessor(this, new LoginHelper(), this);
        processIntent();
    }

    @Override
    public void onShareError(String loginAction, String errorMessage) {
        log.i("Sharing not allowed - user is not logged in to chat/account");
        MessageActivity.Companion.start(this, loginAction, errorMessage);
        finish();
    }

    private void processIntent() {
        // File share is tested before text share, so an intent that matches both is handled as a
        // file.
        if (shareProcessor.isFileShareIntent(mIntent)) {
            shareFile(shareProcessor);
        } else if (shareProcessor.isTextShareIntent(mIntent)) {
            shareText(shareProcessor);
        } else {
            showAddParticipantsFragment();
        }
    }

    /**
     * The fragment gets a file: Uri of the app-storage copy, not the incoming Uri. A null Uri
     * means there is nothing to share, and a file that cannot be copied is refused, so in both
     * cases the activity finishes.
     */
    private void shareFile(ShareProcessor processor) {
        Uri filePath = processor.processFileShareIntent(mIntent);
        if (filePath != null) {
            File coppiedFile = copySharedFile(filePath);
            if (coppiedFile != null) {
                Bundle args = new Bundle();
                args.putParcelable("shared file",
                        Uri.fromFile(coppiedFile));
                showAddParticipantsFragment(args);
            } else {
                finish();
            }
        } else {
            log.i("Shared file is empty");
            finish();
        }
    }

    /**
     * Returns null when the source Uri cannot be opened or is not a picture (FileNotFoundException).
     * The caller then finishes.
     */
    private File copySharedFile(Uri filePath) {
        File coppiedFileInAppDir = null;
        try {
            coppiedFileInAppDir = FileUtils.createFileFromUri(this, filePath);
        } catch (FileNotFoundException e) {
            log.i("Error copying file to app storage.");
        }
        return coppiedFileInAppDir;
    }


    private void shareText(ShareProcessor processor) {
        String sharedText = processor.processTextShareIntent(mIntent);
        // A null result finishes the activity instead of opening the picker with nothing to share.
        if (sharedText != null) {
            Bundle args = new Bundle();
            args.putString("shared text", sharedText);
            showAddParticipantsFragment(args);
        } else {
            log.i("Shared text is empty.");
            finish();
        }
    }

    private void showAddParticipantsFragment() {
        Bundle bundle = new Bundle();
        showAddParticipantsFragment(bundle);
    }

    private void showAddParticipantsFragment(Bundle bundle) {
        fragment = new IMAddParticipantsFragment();
        fragment.setArguments(buildAddParticipantsArgs(bundle));
        // replace on android.R.id.content swaps the whole content for a new fragment each time.
        // commitAllowingStateLoss still commits if the activity state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    /**
     * Writes into the caller's bundle, which may already hold "shared file" or "shared text", and
     * returns that same bundle. Both flags default to false when the extra is absent.
     */
    private Bundle buildAddParticipantsArgs(Bundle args) {
        boolean isForMeeting = mIntent.getBooleanExtra("is meeting",
                false);
        boolean withNumbersOnly = mIntent.getBooleanExtra(
                "with numbers only", false);
        ArrayList<IMRecipient> recipients = mIntent
                .getParcelableArrayListExtra("recipients");
        // No recipients given - find who they are from the conversation id
        if (recipients == null) {
            // Stored only when no recipient list was given, and it may be null if the intent lacks
            // it.
            String conversationId = mIntent.getStringExtra("conversation id");
            args.putString("conversation id",
                    conversationId);
            recipients = getConversationRecipients(conversationId);
        }
        args.putParcelableArrayList("recipients", recipients);
        args.putBoolean("is meeting", isForMeeting);
        args.putBoolean("with numbers only", withNumbersOnly);
        return args;
    }

    private ArrayList<IMRecipient> getConversationRecipients(String conversationId) {
        // Group room ids are resolved through IMUtils. Any other id is treated as a one-to-one
        // buddy JID.
        if (GroupChatManager.isGroupChatRoomId(conversationId)) {
            return IMUtils.getConversationRecipients(this, conversationId, true);
        } else {
            return getOneToOneConversationBuddyRecipients(conversationId);
        }
    }

    private ArrayList<IMRecipient> getOneToOneConversationBuddyRecipients(
            String buddyJid) {
        ArrayList<IMRecipient> recipients = new ArrayList<>();
        // The JID is appended to the roster Uri, and try-with-resources closes the cursor. A null
        // or empty cursor gives an empty list. Otherwise only the first row is used, reading
        // column 2 as the JID and column 1 as the number.
        try (Cursor buddyCursor = ManagedCursor.query(getContentResolver(),
                Uri.withAppendedPath(IMProvider.ROSTER_CONTENT_URI, buddyJid),
                SimpleContactEntry.RosterQuery.PROJECTION)) {
            if (buddyCursor != null && buddyCursor.moveToFirst()) {
                String jid = buddyCursor.getString(2);
                String number = buddyCursor.getString(1);
                SimpleContactEntry contactEntry = SimpleContactEntry
                        .fromRosterEntry(jid, number);
                recipients.add(IMRecipient.fromJid(contactEntry.getDisplayName(),
                        jid));
            }
        }
        return recipients;
    }

}
