package com.cysadex.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.cysadex.common.FileProvider;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.frontend.ApplicationChoosingHelper;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for creating the export file. This doesn't write anything to the DB or bind the service
 * so is suitable for running in an async task.
 *
 */
public class IMExportTask extends AsyncTask<Void, Void, Boolean>
{
    // Log
    private static final Logger log = new Logger(IMExportTask.class);

    private final Context context;
    private ProgressDialog mProgressDialog;
    private final String[] mConversationIds;  // Ids of the conversations to export
    private Dialog mFailedDialog;
    private ArrayList<Uri> mUris;
    private final String[] mStatusStrings;

    private boolean mFileCreated;

    public IMExportTask(Context context, String[] conversationIds)
    {
        this.context = context;
        mConversationIds = conversationIds;
        // Indexed by an attachment's file_status value in getAttachmentDetailsForMessage().
        mStatusStrings = context.getResources().getStringArray(R.array.ft_status_strings);
    }

    @Override
    protected void onPreExecute()
    {
        // Setup a progress dialog to let the user know we're busy
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.please_wait));
        // Not cancelable, so the user cannot dismiss it while the file is being written.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onCancelled()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mFailedDialog != null)
        {
            mFailedDialog.dismiss();
            mFailedDialog = null;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        exportConversationToFile();
        // Always true. Success is signalled through mFileCreated, which is set only after the file
        // is written and its URI is created.
        return true;
    }

   @Override
    protected void onPostExecute(Boolean result)
    {
        // Something has happened so dismiss the current progress dialog
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // AsyncTask makes fields set in doInBackground visible here on the main thread.
        if (mFileCreated)
        {
            buildChooseEmailAppDialog();
        }
        else
        {
            createFailedDialog();
        }
    }

   /**
    * Create the export failed AlertDialog.
    */
    private void createFailedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceVariants.get(R.string.menu_export_chat_history))
                .setMessage(ResourceVariants.get(R.string.chat_export_failed_explanation))
                .setCancelable(true)
                .setPositiveButton("OK", (dialog, id) -> {
                    log.user("Clicked OK on failed dialog");
                    dialog.cancel();
                });

        mFailedDialog = builder.create();
        mFailedDialog.show();
        mFailedDialog = null;
    }

    /**
     * This will build a dialog for choosing an e-mail application. It uses
     * EmailHelper to get the list of applications and ApplicationChoosingHelper to
     * build the actual dialog.
     */
    private void buildChooseEmailAppDialog()
    {
        // Set up the subject and other strings for the email
        String emailSubject = context.getString(ResourceVariants.get(R.string.chat_export_email_subject));
        String chooserDialogTitle = context.getString(R.string.chat_export_send_dialog_title);

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = EmailHelper.getEmailApplications(pm);

        // Call dialog building from the resulting list of apps
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris);
        ApplicationChoosingHelper dialogBuilder = new ApplicationChoosingHelper(context,
                                                                                chooserDialogTitle,
                                                                                resolveInfo,
                                                                                true) {
                @Override
                protected Dialog pickAndStartActivity(ResolveInfo appInfo)
                {
                    startActivity(appInfo, emailIntent);
                    return null;
                }
            };
        if (dialogBuilder.chooseApplicationDialog() != null)
        {
            dialogBuilder.chooseApplicationDialog().show();
        }
    }

    /**
     * Export the selected conversations to a text file in the app's
     * "exports" directory.
     */
    public void exportConversationToFile()
    {
        String fileName = context.getString(R.string.chat_export_filename);

        // Add the file extension for a text file
        fileName = fileName + ".txt";

        String youString = context.getString(R.string.chat_export_my_name);

        final String[] PROJECTION =
        {
            "_id",
            "remote_jid",
            "text",
            "date",
            "dir",
            "type"
        };

        // These indices must match the order of PROJECTION above.
        final int _IDCOLUMN = 0;

        final int _REMOTE_JIDCOLUMN = 1;

        final int TEXTCOLUMN = 2;

        final int DATECOLUMN = 3;

        final int DIRCOLUMN = 4;

        final int TYPECOLUMN = 5;

        log.i("Export conversation: ", mConversationIds);

        final TimeUtils timeUtils = new TimeUtils(context);

        File exportDirectory = new File(context.getFilesDir(), "exports");
        BufferedOutputStream bos = null;
        Cursor cursor = null;
        try
        {
            if (!exportDirectory.exists())
            {
                if (!exportDirectory.mkdirs())
                {
                    log.e("failed to create directory to store export");
                    // Jumps to the catch block, leaving mFileCreated false so that the failure
                    // dialog is shown.
                    throw new Exception();
                }
            }

            // Create the export file
            File file = new File(exportDirectory, fileName);
            // FileOutputStream truncates an existing file, so each export replaces the previous
            // one with the same name.
            bos = new BufferedOutputStream(new FileOutputStream(file));

            // Get all messages for these conversations
            Uri conversationMessages = IMUtils.getChatUriForConversations(mConversationIds);

            // Query the messages that are not deleted
            cursor = ManagedCursor.query(context.getContentResolver(),
                                        conversationMessages,
                                        PROJECTION,
                                        "((type=0 OR type=5 OR type=4) AND deleted=0)",
                                        null,
                                        "date ASC");
            int cursorCount = (cursor == null) ? 0 : cursor.getCount();
            log.i("Found ", cursorCount, " records to export");
            // Caches the display name per bare JID for this export. For example, 100 received
            // messages from 2 senders need only 2 lookups.
            Map<String, String> jidToNameMap = new HashMap<>();

            while (cursor != null && cursor.moveToNext())
            {
                String timeString;
                String chatName = "";
                long chatId = cursor.getLong(_IDCOLUMN);
                String remoteJid = cursor.getString(_REMOTE_JIDCOLUMN);

                String text = cursor.getString(TEXTCOLUMN);
                int direction = cursor.getInt(DIRCOLUMN);
                long date = cursor.getLong(DATECOLUMN);
                int type = cursor.getInt(TYPECOLUMN);
                // Direction 1 is labelled with youString. Every other direction takes its name
                // from the remote JID.
                if (direction == 1)
                {
                    // the current mailbox user has sent the message
                    chatName = youString;
                }
                else
                {
                    String bareJid = IMUtils.bareJid(remoteJid);
                    String name = jidToNameMap.get(bareJid);
                    if (name == null)
                    {
                        name = IMSystemHolder.getIMSystem().jidToContactDisplayName(bareJid).getDisplayName();
                        // This is a new name.  Store it in the map so we can reuse it again.
                        jidToNameMap.put(bareJid, name);
                    }
                    chatName = name;
                }

                // get the actual date from that utc date stamp
                timeString = timeUtils.formatImExportDate(date);
                // Need a space between the date and the sender
                timeString = timeString + " ";

                // Get the string that we're going to write
                String outputString = "";
                if (type == 4)
                {
                    // Look up the filename and status of the attachment
                    AttachmentDetails details = getAttachmentDetailsForMessage(chatId);

                    // Work out the message to output
                    outputString = timeString +
                                   context.getString(R.string.ft_export_file, chatName,
                                                     details.filename, details.status) +
                                   "\n";
                }
                else
                {
                    // Not an attachment, so this was an IM message
                    outputString = timeString + chatName + ": ";

                    // retrieve the message text
                    outputString = outputString + text + "\n";
                }

                // write the processed string out to the file
                bos.write(outputString.getBytes());
            }

            // We're at the end, so write out a newline
            // The finally block will take care of closing bos and cursor
            bos.write("\n".getBytes());

            // Create a URI that we can attach to an e-mail to send it.
            mUris = new ArrayList<>(1);
            Uri uri = FileProvider.getUriForFile(context, file);
            mUris.add(uri);
            // Set last, so a failure at any earlier step leaves it false.
            mFileCreated = true;
        }
        catch (Exception e)
        {
            log.exception("Failed to create file", e);
        }
        finally
        {
            // Close the cursor - no point doing this back in onPostExecute
            CloseableUtils.safeClose(cursor);
            CloseableUtils.safeClose(bos);
        }
    }

    private static class AttachmentDetails
    {
        String filename;
        String status;
    }

    /**
     * Looks up the filename and status for the attachment of a given message.
     *
     * @param columnId The id to search on
     * @return An AttachmentDetails object containing the filename and status
     */
    private AttachmentDetails getAttachmentDetailsForMessage(long columnId)
    {
        final String filenameKey = "external_filename";
        final String statusKey = "file_status";

        AttachmentDetails retVal = new AttachmentDetails();

        // Query the attachments URI to get the requested message
        Uri attachmentUri = IMUtils.getAttachmentUriForIm(columnId);
        String projection[] = { filenameKey, statusKey };
        try (Cursor cursor = ManagedCursor.query(context.getContentResolver(),
                attachmentUri, projection);)
        {
            // Move the cursor so it points to the requested details
            if (cursor != null && cursor.moveToFirst())
            {
                // Save off the filename
                retVal.filename = cursor.getString(0);

                // Save off the file status string
                int fileStatus = cursor.getInt(1);
                // Statuses outside the string array leave status null rather than throwing.
                if (fileStatus >= 0 && fileStatus < mStatusStrings.length)
                {
                    retVal.status = mStatusStrings[fileStatus];
                }
            }
        }
        return retVal;
    }
}
