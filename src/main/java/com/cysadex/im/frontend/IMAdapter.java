/*
 * Binds rows of a chat-history cursor to list item views. Each row's item type, its direction and
 * how close it is in time to the previous row pick one of eight layouts; newView inflates that
 * layout and caches its child views in a Tag holder, and bindView fills the holder by row kind:
 * plain message, contact request, file transfer or group event. Several helpers peek at the
 * previous cursor row and then step back, because CursorAdapter binds from the cursor's current
 * position. Attachments are read through a second content query. Thumbnails are built on AsyncTask
 * threads, go into a shared image cache, and are dropped if the row view has been reused
 * meanwhile.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMFileTransfer;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.mms.AttachmentFragment;
import com.cysadex.im.mms.MmsImageCache;
import com.cysadex.im.mms.MmsUtils;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.frontend.BlurTransform;
import com.cysadex.util.frontend.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Adapter to display chat data in a list view.
 */
public class IMAdapter extends CursorAdapter
                       implements View.OnClickListener,
                                  View.OnLongClickListener {

    private static final Logger log = new Logger(IMAdapter.class);

    /**
     * Each constant pairs a row layout with a view type. getItemViewType reports the ordinal, so
     * the number Android uses to pool recycled views is the constant's position here. A recycled
     * view is only rebound to a row of the same constant.
     */
    enum ViewType {
        VIEW_TYPE_LOCAL_START(R.layout.im_log_right),
        VIEW_TYPE_LOCAL_CONTINUE(R.layout.im_log_right_continue),
        VIEW_TYPE_REMOTE_START(R.layout.im_log_left),
        VIEW_TYPE_REMOTE_CONTINUE(R.layout.im_log_left_continue),
        VIEW_TYPE_ROSTER_REQUEST(R.layout.im_log_request),
        VIEW_TYPE_GROUP_ITEM_TABLE_ENTRY(R.layout.im_log_group_item_table_entry),
        VIEW_TYPE_FILE_TRANSFER_LEFT(R.layout.im_file_transfer_left),
        VIEW_TYPE_FILE_TRANSFER_RIGHT(R.layout.im_file_transfer_right);

        /**
         * Layout resource inflated in newView; it is also copied into Tag.viewTypeId so the bubble
         * background switches can test it.
         */
        final int mId;

        ViewType(int id) {
            mId = id;
        }
    }

    /**
     * Package-visible. Used for resources, colours, starting attachment viewers and finishing the
     * screen after a declined contact request.
     */
    final Activity mActivity;
    private final Context context;
    /**
     * Sender avatars keyed by the sender id from column 7. showSenderAvatar fills it on the first
     * successful load and reads it on later binds. Nothing in this class removes entries, so they
     * last as long as the adapter.
     */
    private final Map<String, Bitmap> mAvatarCache = new HashMap<String, Bitmap>();
    private final IMFragment mIMFragment;
    /**
     * Bound to the looper of the thread that builds the adapter. It is shared with the refresh
     * handler and with the decline ResultReceiver, and destroy clears it.
     */
    private final Handler mHandler;
    /**
     * Receives each date view together with its row timestamp through bindTime whenever a date bar
     * is shown.
     */
    private final IMRefreshHandler mRefreshHandler;

    /**
     * True if the system is configured as a standalone SMS system.
     */
    private final boolean mIsStandaloneSmsSystem;

    /**
     * True if the system is using an integrated SMS system (i.e., showing IM
     * and SMS in one).
     */
    private final boolean mIsIntegratedSmsSystem;

    /**
     * Starts with no cursor and flags 0, so CursorAdapter neither auto-requeries nor registers a
     * content observer; rows appear only once a cursor is supplied through the CursorAdapter API.
     * Integrated SMS mode is read once here and kept in a final field, so a later change applies
     * only to a new adapter.
     */
    public IMAdapter(Activity activity, IMFragment imFragment) {
        super(activity, null, 0);

        context = activity;
        mActivity = activity;
        mIMFragment = imFragment;
        mHandler = new Handler();
        mIsStandaloneSmsSystem = false;
        mIsIntegratedSmsSystem = IMHelper.isIntegratedSmsEnabled();
        mRefreshHandler = new IMRefreshHandler(this, mHandler);
    }

    /**
     * A decline result that the ResultReceiver has already posted to mHandler is dropped by this
     * call. In that case the conversation is not deleted and the activity is not finished.
     */
    protected void destroy() {
        // Remove any future messages that might have been queued and might
        // cause a memory leak if the activity is destroyed before the message
        // is processed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Eight, one per ViewType constant. Every value returned by getItemViewType must stay below
     * this count, which the ordinal guarantees.
     */
    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * getItem moves the adapter's cursor to position and returns it, so the private overload reads
     * that row.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor).ordinal();
    }

    /**
     * Obtain the view type for the item represented by the cursor's current
     * item.
     */
    private ViewType getItemViewType(final Cursor cursor) {

        ViewType viewType;

        // Direction 1 is local and any other value is remote. Item types 2, 3 and 4 get a fixed
        // layout; every other type is treated as a chat message and may continue the bubble above.
        int direction = cursor.getInt(2);
        int itemType = cursor.getInt(6);

        if (itemType == 2) {
            // Roster request
            viewType = ViewType.VIEW_TYPE_ROSTER_REQUEST;
        } else if (itemType == 4) {
            // File transfer; direction 1 is a locally sent item
            if (direction == 1) {
                viewType = ViewType.VIEW_TYPE_FILE_TRANSFER_RIGHT;
            } else {
                viewType = ViewType.VIEW_TYPE_FILE_TRANSFER_LEFT;
            }
        } else if (itemType == 3) {
            // Group item table entry
            viewType = ViewType.VIEW_TYPE_GROUP_ITEM_TABLE_ENTRY;
        } else {
            // Remember the current sender and rewind to the previous
            // item to look at it.
            String sender = cursor.getString(7);
            // With these defaults a row that has no previous row is never a continuation, because
            // equalsIgnoreCase(null) returns false.
            String previousSender = null;
            int previousDirection = 0;

            // Note: Cursor.isFirst() returns false if there is no data in the cursor (or if it happens
            // to be positioned before the first row or after the last row) so we need to check
            // moveToPrevious()'s return value
            if (!cursor.isFirst() && cursor.moveToPrevious()) {
                previousDirection = cursor.getInt(2);
                previousSender = cursor.getString(7);
                // Return to the current line.
                cursor.moveToNext();
            }

            // considerAsSameMessage runs after the cursor is back on the current row, because it
            // reads this row's time before stepping back itself. Example: remote rows from the
            // same sender at 10:00:00 and 10:01:30 make the second REMOTE_CONTINUE, and a third at
            // 10:05:00 is REMOTE_START.
            boolean continuationOfLastMessage =
                (previousDirection == direction) &&
                (sender.equalsIgnoreCase(previousSender)) &&
                (considerAsSameMessage(cursor));

            if (direction == 1) {
                if (continuationOfLastMessage) {
                    viewType = ViewType.VIEW_TYPE_LOCAL_CONTINUE;
                } else {
                    viewType = ViewType.VIEW_TYPE_LOCAL_START;
                }
            } else {
                if (continuationOfLastMessage) {
                    viewType = ViewType.VIEW_TYPE_REMOTE_CONTINUE;
                } else {
                    viewType = ViewType.VIEW_TYPE_REMOTE_START;
                }
            }
        }

        return viewType;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        // newView built this holder for the same view type, so its non-null fields match this
        // row's layout. Views are recycled, so each branch must set every text and visibility it
        // relies on rather than assume layout defaults.
        final Tag tag = (Tag) view.getTag();
        final String itemText = cursor.getString(1);
        int itemType = cursor.getInt(6);
        boolean itemDisplayedByDeliveryReport;

        // Uses the same item type codes as getItemViewType, so each branch gets the layout it
        // expects.
        if (itemType == 2) {
            bindViewForRoster(view, cursor, tag);
        }
        else if (itemType == 4) {
            bindViewForFileTransfer(view, context, cursor, tag);
        }
        else if (itemType == 3) {
            showDateBar(cursor, tag);
            bindViewForGroupItemTableEntry(context, cursor, tag);
        }
        else {
            // Plain message rows. The following steps fill the text, bubble background, date bar,
            // IM/SMS switch note, sender details, delivery report and timestamp, in that order.
            tag.chatItemText.setText(itemText);
            tag.textBox.setVisibility(View.VISIBLE);
            tag.chatItemText.setVisibility(View.VISIBLE);

            ViewUtils.addLinksToTextView(mActivity, tag.chatItemText);
            setChatBoxBackground(tag);

            showDateBar(cursor, tag);
            showImSmsToggledMessage(cursor, tag);

            showSenderText(cursor, tag);
            showSenderAvatar(cursor, tag);

            // Whether a report was shown is passed to showTimestamp, which never shows a timestamp
            // alongside a delivery report.
            itemDisplayedByDeliveryReport = showDeliveryReport(cursor, tag.delivery);
            showTimestamp(cursor, tag.timestamp, itemDisplayedByDeliveryReport);

            // Message rows keep the attachment box hidden here. The null check covers layouts
            // without one.
            if (tag.attachmentBox != null) {
                tag.attachmentBox.setVisibility(View.GONE);
            }
            // Status 1 means the message was delivered
            int status = cursor.getInt(4);
            // Only local rows (direction 1) get delivery colouring. Undelivered text uses a
            // separate colour and shows the spinner until the status becomes 1.
            if (cursor.getInt(2) == 1) {
                int textColor = ContextCompat.getColor(mActivity,
                        status == 1
                            ? R.color.text_chat_text_right
                            : R.color.text_chat_text_right_undelivered);

                tag.chatItemText.setTextColor(textColor);
                tag.progressBar.setVisibility(status == 1
                                                ? View.GONE
                                                : View.VISIBLE);
            }
        }
    }

    /**
     * Column 10 is the group operation code, and the static helpers at the end decide which names
     * it needs. Each name comes from the augment stored with column 7 or 12 and falls back to the
     * raw URI when no augment exists. The cursor must therefore be an AugmentedCursor for these
     * rows, or the cast throws ClassCastException. Column 11 is passed through as the subject.
     */
    private void bindViewForGroupItemTableEntry(Context context,
                                                Cursor cursor,
                                                Tag tag) {
        int operation = cursor.getInt(10);
        String participantName = null;
        if (groupItemTypeRequiresParticipantName(operation)) {
            String participantRemoteUri = cursor.getString(7);
            if (participantRemoteUri != null) {
                participantName = (String) ((AugmentedCursor) cursor).getAugment(7);
                if (participantName == null) {
                    participantName = participantRemoteUri;
                }
            }
        }
        String objectName = null;
        if (groupItemTypeRequiresObjectName(operation)) {
            String targetUri = cursor.getString(12);
            if (targetUri != null) {
                objectName = (String) ((AugmentedCursor) cursor).getAugment(12);
                if (objectName == null) {
                    objectName = targetUri;
                }
            }
        }
        Spannable itemText = IMAdapter.getGroupItemTextSpannable(
            context,
            operation,
            participantName,
            objectName,
            cursor.getString(11));
        tag.chatItemText.setText(itemText);
    }

    /**
     * Builds one line of HTML from the operation's string resource and renders it with fromHtml.
     * Names are wrapped in PARTICIPANT_BOLD and PARTICIPANT_UNBOLD. Example: for operation 1,
     * participant Ann and a resource that prints its three arguments in order, the HTML is <font
     * color = '#9da0a2'>…<b></font><font color='#66696a'>Ann</font></b><font color =
     * '#9da0a2'>…</font>, with the resource's own words in place of the dots. Public and static,
     * so it needs no adapter instance.
     */
    public static Spannable getGroupItemTextSpannable(Context context,
                                                      int operation,
                                                      String participantName,
                                                      String objectName,
                                                      String subscribedName) {
        // Names and subjects are HTML-encoded because the finished string goes through fromHtml. A
        // name such as "A&B<x>" would otherwise be read as markup; encoded, it becomes
        // "A&amp;B&lt;x&gt;" and displays as typed.
        if (participantName != null) {
            participantName = TextUtils.htmlEncode(participantName);
        }
        if (objectName != null) {
            objectName = TextUtils.htmlEncode(objectName);
        }
        // The subject is encoded only for operations 0, 6 and 7, which are the only format calls
        // that receive it.
        if (subscribedName != null && groupItemTypeRequiresChatSubject(operation)) {
            subscribedName = TextUtils.htmlEncode(subscribedName);
        }

        String displayText = null;

        switch (operation) {
        case 0:
            displayText = context.getString(R.string.im_you_created_chat,
                                            PARTICIPANT_BOLD,
                                            PARTICIPANT_UNBOLD,
                                            subscribedName);
            break;
        case 1:
            displayText = context.getString(R.string.im_participant_joined_chat,
                                            PARTICIPANT_BOLD,
                                            participantName,
                                            PARTICIPANT_UNBOLD);
            break;
        case 2:
            displayText = context.getString(R.string.im_you_joined_chat,
                                            PARTICIPANT_BOLD,
                                            PARTICIPANT_UNBOLD);
            break;
        case 3:
            displayText = context.getString(R.string.im_unable_to_add_participant,
                                            PARTICIPANT_BOLD,
                                            participantName,
                                            PARTICIPANT_UNBOLD);
            break;
        case 4:
            displayText = context.getString(R.string.im_participant_left_chat,
                                            PARTICIPANT_BOLD,
                                            participantName,
                                            PARTICIPANT_UNBOLD);
            break;
        case 5:
            displayText = context.getString(R.string.im_you_left_chat,
                                            PARTICIPANT_BOLD,
                                            PARTICIPANT_UNBOLD);
            break;
        case 6:
            // Operation 6 with a participant names who changed the subject. With a null or empty
            // participant, only the new subject is shown.
            if (participantName != null && participantName.length() > 0) {
                displayText = context.getString(R.string.im_participant_changed_subject,
                                                PARTICIPANT_BOLD,
                                                participantName,
                                                PARTICIPANT_UNBOLD,
                                                subscribedName);
            } else {
                displayText = context.getString(R.string.im_subject_changed,
                                                subscribedName);
            }
            break;
        case 7:
            displayText = context.getString(R.string.im_you_changed_subject,
                                            PARTICIPANT_BOLD,
                                            PARTICIPANT_UNBOLD,
                                            subscribedName);
            break;
        // Ban lines use two bold pairs. Operation 8 puts the participant in the first pair and the
        // object name in the second; operation 9 puts the participant in the first and passes the
        // second pair with no name between.
        case 8:
            displayText = context.getString(R.string.im_participant_banned,
                                            PARTICIPANT_BOLD,
                                            participantName,
                                            PARTICIPANT_UNBOLD,
                                            PARTICIPANT_BOLD,
                                            objectName,
                                            PARTICIPANT_UNBOLD);
            break;
        case 9:
            displayText = context.getString(R.string.im_banned_you,
                                            PARTICIPANT_BOLD,
                                            participantName,
                                            PARTICIPANT_UNBOLD,
                                            PARTICIPANT_BOLD,
                                            PARTICIPANT_UNBOLD);
            break;
        // Operation 10 passes an empty first pair followed by the bold object name. Operation 11
        // passes only one empty pair.
        case 10:
            displayText = context.getString(R.string.im_you_banned,
                                            PARTICIPANT_BOLD,
                                            PARTICIPANT_UNBOLD,
                                            PARTICIPANT_BOLD,
                                            objectName,
                                            PARTICIPANT_UNBOLD);
            break;
        case 11:
            displayText = context.getString(R.string.im_unknown_banned_you,
                                            PARTICIPANT_BOLD,
                                            PARTICIPANT_UNBOLD);
            break;
        }
        // fromHtml turns the font and bold tags into colour and style spans, so the text view
        // shows styled text with no visible tags.
        return (Spannable) HtmlCompat.fromHtml(
            "<font color = '#9da0a2'>" + displayText + "</font>");
    }

    /**
     * Shows a contact-request row titled with the nickname from column 13, or the remote URI from
     * column 7 when there is none, and wires the Accept and Decline buttons. The listeners are set
     * on each bind, which replaces any left on a recycled view. They capture this row's URI,
     * nickname and conversation id.
     */
    private void bindViewForRoster(View view, Cursor cursor, Tag tag) {
        final String remoteUri = cursor.getString(7);
        final String conversationId = cursor.getString(9);
        final String nickname = cursor.getString(13);
        final String itemText = context.getString(R.string.im_contact_request_text,
                                 (nickname != null ? nickname : remoteUri));

        tag.chatItemText.setText(itemText);
        tag.chatItemText.setVisibility(View.VISIBLE);

        // Only the delivery view is checked before both are hidden, so a layout with a delivery
        // view must also have a timestamp view.
        if (tag.delivery != null) {
            tag.delivery.setVisibility(View.GONE);
            tag.timestamp.setVisibility(View.GONE);
        }

        // Dismisses the soft keyboard each time a request row is bound.
        InputMethod.hideSoftInput(mActivity);
        view.findViewById(R.id.contactRequestAccept).setOnClickListener(v -> {
            log.user("Accepted roster request");
            // Accepting passes no ResultReceiver, so this row does nothing further when the
            // service answers.
            sendRosterResponse(remoteUri, nickname, true, null);
        });
        view.findViewById(R.id.contactRequestDecline).setOnClickListener(v -> {
            // Runs on mHandler when the service reports the decline outcome. The result code is an
            // ordinal of ChatConnectionResult, and only a success deletes this conversation and
            // closes the activity.
            final ResultReceiver receiver = new ResultReceiver(mHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (ChatConnectionResult.values()[resultCode].isSuccess()) {
                        String[] conversationIds = {conversationId};
                        IMFragment.deleteConversation(mActivity, conversationIds);
                        mActivity.finish();
                    }
                }
            };
            log.user("Declined roster request");
            sendRosterResponse(remoteUri, nickname, false, receiver);
        });
    }

    /**
     * Looks up the attachment row for this item, then sets the preview, labels and buttons from
     * its file_status and the direction. With no attachment row, the state is 1 if IMFileTransfer
     * still lists the item as live and 4 otherwise, and the URI is null. The attachment cursor is
     * closed at the end on every path.
     */
    private void bindViewForFileTransfer(View  view,
                                         final Context context,
                                         Cursor            cursor,
                                         Tag               tag) {
        final long itemId = cursor.getLong(0);
        final String remoteUri = cursor.getString(7);
        int direction = cursor.getInt(2);
        // Used only as the direction value in analytics events.
        final String directionName = (direction == 1) ?
            "send" :
            "receive";
        // Only direction 2 counts as incoming. Any value other than 1 is labelled receive for
        // analytics, but a value other than 2 is handled as outgoing everywhere else.
        final boolean fromServer = (direction == 2);
        // True when this layout has no retry button. This changes what tapping the request
        // container or text box does: in state 0 it accepts instead of cancelling, and in states 3
        // to 5 it does not resend.
        final boolean requestViewVisible = view.findViewById(R.id.fileTransferRetry) == null;

        final Uri itemUri = IMUtils.getAttachmentUriForIm(itemId);
        // Closed by safeClose at the end of the method, after every read from it.
        final Cursor attachmentCursor = ManagedCursor.query(context.getContentResolver(),
                                                            itemUri,
                                                            null);

        // File states: 0 waiting, 1 transferring, 2 complete, 3 to 5 failed or stopped
        final int transferState;
        final Uri attachmentUri;
        if ((attachmentCursor != null) && attachmentCursor.moveToFirst()) {

            long attachmentId = attachmentCursor.getLong(attachmentCursor.getColumnIndex("_id"));
            attachmentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                       attachmentId);

            String externalFileName = attachmentCursor.getString(attachmentCursor.getColumnIndex(
                                        "external_filename"));
            transferState = attachmentCursor.getInt(attachmentCursor.getColumnIndex(
                            "file_status"));


            // The same provider rotation is applied to both the full and the blurred Picasso load.
            long rotation = IMProvider.getAttachmentImageRotation(context, attachmentUri);

            // externalFileName must not be null, because both checks, removeExtension and
            // getFileExtension all call methods on it.
            boolean isPicture = isPicture(externalFileName);
            boolean isVideo = isVideo(externalFileName);

            // Pictures and videos use the preview container. Other files use the plain bubble with
            // name and extension.
            tag.pictureVideoContainer.setVisibility(isPicture || isVideo ? View.VISIBLE : View.GONE);
            tag.chatItemContainerInner.setVisibility(isPicture || isVideo ? View.GONE : View.VISIBLE);

            if (isPicture) {
                tag.fileTransferVideoIndicator.setVisibility(View.GONE);

                // Complete files load unblurred. Outgoing files not yet complete are shown
                // blurred. Incoming files not yet received get no image.
                if (transferState == 2) {
                    Picasso.get().load(attachmentUri).fit().centerCrop().rotate(rotation).into(tag.fileTransferImage);
                } else if (!fromServer) {
                    Picasso
                        .get()
                        .load(attachmentUri)
                        .transform(new BlurTransform(context))
                        .fit()
                        .centerCrop()
                        .rotate(rotation)
                        .into(tag.fileTransferImage);
                } else {
                    // Incoming file not received yet, so there is no preview
                    tag.fileTransferImage.setImageDrawable(null);
                }

                // The overlay with the press label stays visible until the file is complete.
                tag.fileTransferRequestContainer.setVisibility(transferState == 2 ? View.GONE : View.VISIBLE);

                // transferState is captured at bind time, so after the state changes the row must
                // be rebound before a tap does the new action. Example: an outgoing picture in
                // state 3 resends on a layout with a retry button, but on a layout without one the
                // tap does nothing.
                tag.fileTransferRequestContainer.setOnClickListener(view1 -> {
                    if (transferState == 0) {
                        if (!requestViewVisible) {
                            if (fromServer) {
                                IMFileTransfer.cancelInboundFileTransfer(context, itemId);
                            } else {
                                IMFileTransfer.cancelOutgoingFileTransfer(context, itemId);
                            }
                        } else {
                            IMFileTransferHelper.accept(context, itemId);
                        }
                    } else if (transferState == 1) {
                        if (fromServer) {
                            IMFileTransfer.cancelInboundFileTransfer(context, itemId);
                        } else {
                            IMFileTransfer.cancelOutgoingFileTransfer(context, itemId);
                        }
                    } else if (!fromServer &&
                            (transferState == 3 ||
                                transferState == 4 ||
                                transferState == 5)) {
                        if (!requestViewVisible) {
                            IMFileTransferHelper.resend(context, remoteUri, itemId);
                        }
                    }
                });

                tag.fileTransferFileName.setText(removeExtension(externalFileName));
                tag.fileTransferExtension.setText(getFileExtension(externalFileName));
                tag.fileTransferPressLabel.setText(getPressLabel(transferState, view));
                // First the bar shows only while transferring. On layouts with a retry button it
                // is then overridden to show in states 0 and 1 as well. Example: state 0 gives
                // INVISIBLE and then VISIBLE, while state 3 gives INVISIBLE both times.
                tag.fileTransferProgressBar.setVisibility(transferState == 1 ? View.VISIBLE : View.INVISIBLE);
                if (!requestViewVisible) {
                    tag.fileTransferProgressBar.setVisibility(transferState == 2 ||
                                                                transferState == 3 ||
                                                                transferState == 4 ||
                                                                transferState == 5
                                                                    ? View.INVISIBLE
                                                                    : View.VISIBLE);
                }
            } else if(isVideo) {
                // A frame is read when the file is complete, or for any outgoing file, and it is
                // blurred unless the state is 2. The play indicator appears only for complete
                // videos.
                if (transferState == 2 || !fromServer) {
                    boolean video = transferState == 2;
                    // Frames are read synchronously during bind. A RuntimeException from reading
                    // or blurring clears the image and indicator, so the bind still completes.
                    try {
                        tag.fileTransferVideoIndicator.setVisibility(video ? View.VISIBLE : View.GONE);
                        Bitmap frame = transferState != 2
                                ? new BlurTransform(context).blur(getFrameFromVideo(attachmentUri))
                                : getFrameFromVideo(attachmentUri);
                        tag.fileTransferImage.setImageBitmap(frame);
                        tag.fileTransferImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } catch (RuntimeException e) {
                        log.exception("Failed setting video preview image", e);
                        tag.fileTransferVideoIndicator.setVisibility(View.GONE);
                        tag.fileTransferImage.setImageBitmap(null);
                    }
                } else {
                    tag.fileTransferVideoIndicator.setVisibility(View.GONE);
                    tag.fileTransferImage.setImageBitmap(null);
                }

                tag.fileTransferRequestContainer.setVisibility(transferState == 2 ? View.GONE : View.VISIBLE);

                // Same tap rules as the picture branch above.
                tag.fileTransferRequestContainer.setOnClickListener(view1 -> {
                    if (transferState == 0) {
                        if (!requestViewVisible) {
                            if (fromServer) {
                                IMFileTransfer.cancelInboundFileTransfer(context, itemId);
                            } else {
                                IMFileTransfer.cancelOutgoingFileTransfer(context, itemId);
                            }
                        } else {
                            IMFileTransferHelper.accept(context, itemId);
                        }
                    } else if (transferState == 1) {
                        if (fromServer) {
                            IMFileTransfer.cancelInboundFileTransfer(context, itemId);
                        } else {
                            IMFileTransfer.cancelOutgoingFileTransfer(context, itemId);
                        }
                    } else if (!fromServer &&
                            (transferState == 3 ||
                                    transferState == 4 ||
                                    transferState == 5)) {
                        if (!requestViewVisible) {
                            IMFileTransferHelper.resend(context, remoteUri, itemId);
                        }
                    }
                });

                tag.fileTransferFileName.setText(removeExtension(externalFileName));
                tag.fileTransferExtension.setText(getFileExtension(externalFileName));
                tag.fileTransferPressLabel.setText(getPressLabel(transferState, view));
                tag.fileTransferProgressBar.setVisibility(transferState == 1 ? View.VISIBLE : View.INVISIBLE);
                if (!requestViewVisible) {
                    tag.fileTransferProgressBar.setVisibility(transferState == 2 ||
                            transferState == 3 ||
                            transferState == 4 ||
                            transferState == 5
                            ? View.INVISIBLE
                            : View.VISIBLE);
                }
            }

            // The plain-bubble views are filled for every attachment, including pictures and
            // videos whose bubble is hidden.
            tag.chatItemFileTransferProgressBar.setVisibility(transferState == 1 ? View.VISIBLE : View.INVISIBLE);

            tag.chatItemText.setText(removeExtension(externalFileName));
            tag.chatItemFileExtension.setText(getFileExtension(externalFileName));

            // Complete files swap the press label for the open icon.
            tag.chatItemFileTransferPressLabel.setVisibility(transferState == 2 ? View.GONE : View.VISIBLE);
            tag.chatItemOpenAttachment.setVisibility(transferState == 2 ? View.VISIBLE : View.GONE);
        } else {
            // No attachment row: whether IMFileTransfer still holds a live transfer in the
            // matching direction decides between state 1 and state 4.
            boolean inboundFile = fromServer && IMFileTransfer.isLiveInboundFileTransfer(itemId);
            boolean outboundFile = !fromServer && IMFileTransfer.isLiveOutgoingFileTransfer(itemId);

            transferState = inboundFile || outboundFile
                ? 1
                : 4;

            attachmentUri = null;
        }

        tag.chatItemText.setVisibility(View.VISIBLE);
        tag.chatItemFileTransferPressLabel.setText(getPressLabel(transferState, view));

        // The text box tap follows the request container rules and opens the attachment when none
        // of them applies. That covers state 2, incoming files in states 3 to 5, and outgoing
        // failures on layouts without a retry button. With no attachment row, the URI passed is
        // null.
        tag.textBox.setOnClickListener(view1 -> {
            if (transferState == 0) {
                if (!requestViewVisible) {
                    if (fromServer) {
                        IMFileTransfer.cancelInboundFileTransfer(context, itemId);
                    } else {
                        IMFileTransfer.cancelOutgoingFileTransfer(context, itemId);
                    }
                } else {
                    IMFileTransferHelper.accept(context, itemId);
                }
            } else if (transferState == 1) {
                if (fromServer) {
                    IMFileTransfer.cancelInboundFileTransfer(context, itemId);
                } else {
                    IMFileTransfer.cancelOutgoingFileTransfer(context, itemId);
                }
            } else if (!fromServer &&
                    (transferState == 3 ||
                            transferState == 4 ||
                            transferState == 5) &&
                    !requestViewVisible) {
                IMFileTransferHelper.resend(context, remoteUri, itemId);
            } else {
                AttachmentFragment.viewUri(mActivity,
                        attachmentUri,
                        R.string.ft_file_cannot_be_viewed);
            }
        });

        showDateBar(cursor, tag);
        showImSmsToggledMessage(cursor, tag);

        // Tapping the preview always tries to open the attachment, whatever the transfer state.
        tag.fileTransferImage.setOnClickListener(view1 -> AttachmentFragment.viewAttachment(mActivity, attachmentUri));

        // Accept and reject are shown only for an incoming file that is still waiting (state 0).
        int acceptButtonVisibility =   (fromServer) &&
                (transferState == 0)
                    ? View.VISIBLE
                    : View.GONE;

        // Each button is found by id and may be absent from this layout, hence the null checks
        // around each one.
        final View acceptButton = view.findViewById(R.id.fileTransferRequestAccept);
        if (acceptButton != null) {
            acceptButton.setVisibility(acceptButtonVisibility);
            acceptButton.setOnClickListener(v -> {
                log.user("Accepted file transfer request");

                IMFileTransferHelper.accept(context, itemId);
            });
        }
        final View rejectButton = view.findViewById(R.id.fileTransferRequestReject);
        if (rejectButton != null) {
            rejectButton.setVisibility(acceptButtonVisibility);
            rejectButton.setOnClickListener(v -> {
                log.user("Rejected file transfer request");

                IMFileTransfer.rejectFileTransfer(context, itemId);
            });
        }
        final View openButton = view.findViewById(R.id.fileTransferOpen);
        if (openButton != null) {
            // Outgoing files can be opened in any state, incoming ones only once complete.
            if ((!fromServer) || (transferState == 2)) {
                openButton.setOnClickListener(v -> {
                    log.user("Open file transfer file ", attachmentUri);

                    AttachmentFragment.viewUri(
                        mActivity,
                        attachmentUri,
                        R.string.ft_file_cannot_be_viewed);

                    AnalyticsAgent.logEvent("FT view", "direction",
                                            directionName);

                });

                openButton.setVisibility(View.VISIBLE);
            } else {
                openButton.setVisibility(View.GONE);
            }
        }
        final View cancelButton = view.findViewById(R.id.fileTransferCancel);
        if (cancelButton != null) {
            // Cancel covers any transfer in progress and outgoing files still waiting. A waiting
            // incoming file is refused with the reject button instead.
            if (    (transferState == 1) ||
                    ((!fromServer) && (transferState == 0))) {
                cancelButton.setOnClickListener(v -> {
                    log.user("Cancel file transfer file ", attachmentUri);

                    if (fromServer) {
                        IMFileTransfer.cancelInboundFileTransfer(context, itemId);
                    } else {
                        IMFileTransfer.cancelOutgoingFileTransfer(context, itemId);
                    }

                    AnalyticsAgent.logEvent("FT cancelled", "direction",
                                            directionName);

                });
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }
        final View retryButton = view.findViewById(R.id.fileTransferRetry);
        if (retryButton != null) {
            // Retry is shown only for outgoing files in states 3 to 5.
            if ((!fromServer) && ((transferState == 3) ||
                                  (transferState == 4) ||
                                  (transferState == 5))) {

                retryButton.setOnClickListener(v -> {
                    log.user("Retry file transfer file ", attachmentUri, " item ", itemId);

                    IMFileTransferHelper.resend(context, remoteUri, itemId);
                    AnalyticsAgent.logEvent("FT retry");
                });
                retryButton.setVisibility(View.VISIBLE);
            } else {
                retryButton.setVisibility(View.GONE);
            }
        }
        final View progressView = view.findViewById(R.id.fileTransferProgress);
        if (progressView != null) {
            progressView.setVisibility((transferState == 1) ?
                    View.VISIBLE :
                    View.GONE);
        }

        // Reached on every path, including when the query returned null or an empty cursor.
        CloseableUtils.safeClose(attachmentCursor);
    }

    /**
     * Lower-cases the text after the last dot with Locale.US, so the result does not depend on the
     * device language. Example: holiday.JPEG gives jpeg and true. A name with no dot is compared
     * whole, so a file named png counts as a picture.
     */
    private boolean isPicture(String fileName) {
        final String[] split = fileName.split("\\.");
        final String extension = split[split.length - 1].toLowerCase(Locale.US);

        return "jpg".equals(extension) || "png".equals(extension) || "jpeg".equals(extension);
    }

    /**
     * Returns the retriever's chosen frame, which may be null. The retriever is released even when
     * setDataSource or getFrameAtTime throws, and a failed release is only logged, so it never
     * replaces the frame or the original exception.
     */
    private Bitmap getFrameFromVideo(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                log.exception("Failed releasing video retriever", e);
            }
        }
    }

    /**
     * The result always starts with a dot. Example: report.tar.gz gives .gz and README gives
     * .unknown. notes. gives .notes, because split drops the trailing empty part.
     */
    private String getFileExtension(String fileName) {
        String[] fileNameSplit = fileName.split("\\.");
        String fileExtension = "." + (fileName.contains(".") ? fileNameSplit[fileNameSplit.length - 1] : "unknown");
        return fileExtension;
    }

    /**
     * Cuts at the last dot. Example: report.tar.gz becomes report.tar and .profile becomes an
     * empty string; a name with no dot is returned unchanged.
     */
    private String removeExtension(String fileName) {
        return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }

    /**
     * The labels depend on whether this layout has a retry button. With one, state 0 reads Press
     * to cancel and states 3 to 5 read Press to retry; without one, they read Press to download
     * and Transfer failed. State 1 is always Press to cancel and state 2 is empty. Any other state
     * throws IllegalArgumentException, so a new file_status value needs a case here.
     */
    private String getPressLabel(int fileState, View view) {
        final Button retryButton = view.findViewById(R.id.fileTransferRetry);
        String tapToDownload = retryButton != null
                ? "Press to retry"
                : "Transfer failed";
        String tapToCancel = retryButton != null ? "Press to cancel" : "Press to download";
        switch (fileState) {
            case 0:
                return tapToCancel;
            case 1:
                return "Press to cancel";
            case 2:
                return "";
            case 3:
            case 4:
                return tapToDownload;
            case 5:
                return tapToDownload;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Uses the same last-dot rule as isPicture, matched against five video extensions.
     */
    private boolean isVideo(String fileName) {
        final String[] split = fileName.split("\\.");
        final String extension = split[split.length - 1].toLowerCase(Locale.US);

        return "mov".equals(extension) ||
                "avi".equals(extension) ||
                "mp4".equals(extension) ||
                "wmv".equals(extension) ||
                "flv".equals(extension);
    }

    /**
     * Right-side layouts get the local bubble shape. Left layouts and every other layout id get
     * the remote shape.
     */
    private void setChatBoxBackground(Tag tag) {
        switch (tag.viewTypeId) {
        case R.layout.im_log_right:
        case R.layout.im_log_right_continue:
            tag.textBox.setBackgroundResource(R.drawable.chat_item_background_shape);
            break;
        case R.layout.im_log_left:
        case R.layout.im_log_left_continue:
        default:
            tag.textBox.setBackgroundResource(R.drawable.chat_item_remote_background_shape);
            break;
        }
    }

    /**
     * Update the display date bar for the current log item and its timestamp
     * textview.
     */
    private void showDateBar(Cursor cursor, Tag tag) {
        // The date bar shows for the first row, and whenever the previous row is at least three
        // minutes older, regardless of sender or direction.
        boolean displayDateBar = showDateBarPeriodically(cursor, tag);
        tag.date.setVisibility(displayDateBar ? View.VISIBLE : View.GONE);
    }

    /**
     * @return true if the current item which the cursor points to should be shown as the
     *         continuation of the previous message in the threads, e.g. no time stamp
     *         and some minimal margin set.
     */
    private boolean considerAsSameMessage(final Cursor cursor) {
        // Compares column 3 of this row with the previous row; 180000 is three minutes in
        // milliseconds. Example: a row at 10:02:30 after one at 10:00:00 is 150000 apart and
        // counts as the same message. A row older than the one before it also counts, because the
        // difference is negative.
        long timestamp = cursor.getLong(3);
        boolean same = false;

        // Note: Cursor.isFirst() returns false if there is no data in the cursor (or if it happens
        // to be positioned before the first row or after the last row) so we need to check
        // moveToPrevious()'s return value
        if (!cursor.isFirst() && cursor.moveToPrevious()) {
            // Items less than three minutes apart count as the same message
            same = timestamp - cursor.getLong(3) < 180000L;
            // Return to the current line.
            cursor.moveToNext();
        }

        return same;
    }

    /**
     * Update the date bar at some interval.
     * @return true if it was time to update it.
     */
    private boolean showDateBarPeriodically(final Cursor cursor, Tag tag) {
        // Only when the bar is shown does the refresh handler get the date view and this row's
        // timestamp.
        boolean showDateBar = !considerAsSameMessage(cursor);
        if (showDateBar) {
            final long timestamp = cursor.getLong(3);
            mRefreshHandler.bindTime(context, timestamp, tag.date);
        }
        return showDateBar;
    }

    /**
     * Initialise or remove the IM/SMS toggle message which appears at the bottom of the log item
     */
    private void showImSmsToggledMessage(Cursor cursor, Tag tag) {
        // The note can appear only in integrated IM/SMS mode; in any other mode the view is simply
        // hidden.
        boolean showImSmsToggled = false;

        if (mIsIntegratedSmsSystem) {
            int stateCurrent = cursor.getInt(6);

            // Note: Cursor.isFirst() returns false if there is no data in the cursor (or if it happens
            // to be positioned before the first row or after the last row) so we need to check
            // moveToPrevious()'s return value
            if (!cursor.isFirst() && cursor.moveToPrevious()) {
                int statePrevious = cursor.getInt(6);
                // Return to the current line.
                cursor.moveToNext();

                // Item type 5 is an SMS; types 0 and 4 are IM items
                showImSmsToggled = (stateCurrent == 5 && statePrevious != 5) ||
                        ((stateCurrent == 0 || stateCurrent == 4) &&
                         statePrevious == 5);

                // Example: previous type 0 and current 5 gives the IM-to-SMS text, and previous 5
                // with current 0 or 4 gives SMS-to-IM. Previous 3 with current 5 also qualifies,
                // since any non-SMS type before an SMS does. The text is set only when shown;
                // otherwise the visibility below hides any stale text.
                if (showImSmsToggled) {
                    tag.imSmsToggled.setText(stateCurrent == 5 ?
                                                     R.string.integrated_chat_switch_im_to_sms :
                                                     R.string.integrated_chat_switch_sms_to_im);
                }
            }
        }

        tag.imSmsToggled.setVisibility(showImSmsToggled ? View.VISIBLE : View.GONE);
    }

    /**
     * Initialise the sender text box if this is a group chat.
     */
    private void showSenderText(Cursor cursor, Tag tag) {
        // In order to display sensible information, we must check to see if
        // the user is viewing a group chat.
        String conversationId = cursor.getString(9);
        // Only some layouts have a sender label. A group chat is recognised from the conversation
        // id in column 9, and the name comes from the IM system's lookup of the sender id in
        // column 7.
        if (tag.senderText != null) {
            if (IMHelper.isGroupChatEnabled() &&
                GroupChatManager.isGroupChatRoomId(conversationId)) {
                final String senderJid = cursor.getString(7);
                String senderName = IMSystemHolder.getIMSystem().jidToContactDisplayName(senderJid)
                        .getDisplayName();
                tag.senderText.setText(senderName);
                tag.senderText.setVisibility(View.VISIBLE);
            }
            else {
                // This is not a group chat, so do not show the sender name
                tag.senderText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Initialise the sender avatar if this is a group chat.
     */
    private void showSenderAvatar(Cursor cursor, Tag tag) {
        // In order to display sensible information, we must check to see if
        // the user is viewing a group chat.
        String conversationId = cursor.getString(9);
        // A group row shows the sender's photo if one exists and initials otherwise. Continuation
        // rows keep the avatar's space but leave it empty, and non-group rows hide the whole image
        // container.
        if (tag.senderAvatar != null) {
            if (IMHelper.isGroupChatEnabled() &&
                GroupChatManager.isGroupChatRoomId(conversationId)) {
                tag.senderImageContainer.setVisibility(View.VISIBLE);
                if (!tag.remoteContinue) {
                    final String senderJid = cursor.getString(7);
                    Bitmap bitmap = mAvatarCache.get(senderJid);
                    // Failed lookups are not cached, so a sender without an avatar is looked up
                    // again on each bind.
                    if (bitmap == null) {
                        bitmap = IMUtils.getChatContactAvatar(context, senderJid);
                        if (bitmap != null) {
                            mAvatarCache.put(senderJid, bitmap);
                        }
                    }
                    if (bitmap != null) {
                        tag.senderAvatar.setImageBitmap(bitmap);
                        tag.senderAvatar.setVisibility(View.VISIBLE);
                        tag.senderInitials.setVisibility(View.GONE);
                        tag.senderInitialsContainer.setVisibility(View.GONE);
                    } else {
                        String senderName = IMSystemHolder.getIMSystem().jidToContactDisplayName(senderJid)
                                .getDisplayName();
                        String initials = Utils.initialsFromName(senderName);
                        tag.senderAvatar.setVisibility(View.GONE);
                        tag.senderInitials.setText(initials);
                        tag.senderInitials.setVisibility(View.VISIBLE);
                        tag.senderInitialsContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    // This tag.remoteContinue item has the same sender as the
                    // item above so we just keep the view space accordingly.
                    tag.senderAvatar.setVisibility(View.INVISIBLE);
                    tag.senderInitials.setVisibility(View.GONE);
                    tag.senderInitialsContainer.setVisibility(View.GONE);
                }
            }
            else {
                // This is not a group chat, so do not show the sender name
                tag.senderAvatar.setVisibility(View.GONE);
                tag.senderInitials.setVisibility(View.GONE);
                tag.senderInitialsContainer.setVisibility(View.GONE);
                tag.senderImageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Initialise the delivery status view if one has been reported.
     *
     * @return true if a delivery status was shown.
     */
    private boolean showDeliveryReport(Cursor cursor, TextView deliveryView) {
        // Any report value other than NONE shows the same delivery-error text, worded for a group
        // when the conversation has more than one remote id. Returns false when the layout has no
        // delivery view.
        boolean visible = false;
        if (deliveryView != null) {
            int reportValue = cursor.getInt(8);
            if (reportValue != IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue()) {
                deliveryView.setText(getDeliveryFailureMessage(cursor));
                visible = true;
            }
            deliveryView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return visible;
    }

    /**
     * Initialise the timestamp view if there is no delivery report. This only
     * applies to the standalone SMS system and not group chat which uses the
     * timestamp bar instead.
     */
    private void showTimestamp(Cursor cursor, TextView timestampView,
                               boolean displayedByDeliveryReport) {
        if (timestampView != null) {
            boolean visible = false;
            // All three conditions must hold: group chat is off, no delivery report is shown, and
            // the standalone SMS flag is set.
            if (!IMHelper.isGroupChatEnabled() &&
                !displayedByDeliveryReport &&
                    mIsStandaloneSmsSystem) {
                // Use SMS formatting for the timestamp.
                long timestamp = cursor.getLong(3);
                timestampView.setText(TimeUtils.formatSmsMmsTimestamp(context, timestamp));
                visible = true;
            }
            timestampView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Display the attachment if it exists or hide the attachment box if it does not.
     */
    private void showAttachment(Cursor cursor,
                                      Tag tag,
                                 long attachmentId, CharSequence messageText,
                                 boolean showDeliveryReport) {
        // Queries the attachment by message id and stores its MIME type, file name and URI in the
        // holder. It then picks the image, video, audio or unsupported display from the MIME type.
        // A layout missing any of the three attachment views is left untouched.
        if (tag.attachmentBox == null ||
            tag.attachmentImage == null ||
            tag.attachmentDelivery == null) {
            return;
        }

        // Ensure the correct attachment box background for the current
        // attachment and message.
        setAttachmentBoxBackground(tag, messageText);

        // Set the attachment image.
        final Uri itemUri = IMUtils.getAttachmentUriForIm(attachmentId);
        final Cursor attachmentCursor = ManagedCursor.query(context.getContentResolver(),
                                                            itemUri,
                                                            null);

        if ((attachmentCursor != null) && attachmentCursor.moveToFirst()) {

            // Remember the attachment id, mime type, and filename for displaying.
            attachmentId = attachmentCursor.getLong(attachmentCursor.getColumnIndex("_id"));

            // attachmentId has just been replaced by the attachment row's own _id, which builds
            // the URI below.
            tag.attachmentBox.setVisibility(View.VISIBLE);

            tag.attachmentMimeType = attachmentCursor.getString(attachmentCursor.getColumnIndex(
                            "mime_type"));

            tag.attachmentFilename = attachmentCursor.getString(attachmentCursor.getColumnIndex(
                            "external_filename"));

            tag.attachmentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                                    attachmentId);
            // onClick casts this view tag to a Uri, so it must be set before the image can be
            // tapped.
            tag.attachmentImage.setTag(tag.attachmentUri);

            // NONE and UNKNOWN both fall back to the unsupported display.
            switch (AttachmentType.fromMimeType(tag.attachmentMimeType)) {
                case NONE:
                case UNKNOWN:
                    log.user("showAttachment - unknown mime type: ", tag.attachmentMimeType);
                    showUnknownAttachment(tag);
                    break;
                case IMAGE:
                    showImageAttachment(tag);
                    break;
                case VIDEO:
                     showVideoAttachment(tag);
                    break;
                case AUDIO:
                    showAudioAttachment(tag);
                    break;
            }

            // The flag is reused to hold whether a report was actually shown, so the timestamp
            // below is hidden only in that case.
            if (showDeliveryReport) {
                showDeliveryReport = showDeliveryReport(cursor, tag.attachmentDelivery);
            }
            else {
                tag.attachmentDelivery.setVisibility(View.GONE);
            }
            showTimestamp(cursor, tag.attachmentTimestamp, showDeliveryReport);

        } else {
            // Clearing attachmentUri matters for recycled views: a thumbnail task still running
            // for the old attachment then finds no match and skips its update.
            tag.attachmentBox.setVisibility(View.GONE);

            // No attachment exists in the database, so clear the stored details.
            tag.attachmentMimeType = null;
            tag.attachmentFilename = null;
            tag.attachmentUri = null;
        }

        CloseableUtils.safeClose(attachmentCursor);
    }

    /**
     * The conversation counts as a group when the IM system returns more than one remote id for
     * it.
     */
    private String getDeliveryFailureMessage(Cursor cursor) {
        String conversationId = cursor.getString(9);
        final String[] remoteUris =
            IMSystemHolder.getIMSystem().jidsForConversationId(conversationId);
        return getDeliveryFailureMessage(mActivity, remoteUris.length > 1);
    }

    public static String getDeliveryFailureMessage(Context context, boolean groupChat) {
        return context.getString(groupChat
                                 ? R.string.im_group_delivery_error
                                 : R.string.im_delivery_error);
    }

    /**
     * With message text, the attachment sits under the text bubble and takes its side's continue
     * shape. Without text, the text box is hidden, start layouts give the attachment the full
     * bubble shape, and continue layouts give it the continue shape. Any other layout id uses the
     * left-side drawables.
     */
    private void setAttachmentBoxBackground(Tag tag, CharSequence messageText) {
        int attachmentBoxBackgroundId = R.drawable.speech_right_im_continue;

        // If message text is present and non-empty
        if (messageText != null && messageText.length() != 0) {
            switch (tag.viewTypeId) {
            case R.layout.im_log_right:
            case R.layout.im_log_right_continue:
                attachmentBoxBackgroundId = R.drawable.speech_right_im_continue;
                break;
            case R.layout.im_log_left:
            case R.layout.im_log_left_continue:
            default:
                attachmentBoxBackgroundId = R.drawable.speech_left_im_continue;
                break;
            }
        } else {
            // No message text, so hide the text box
            tag.textBox.setVisibility(View.GONE);
            switch (tag.viewTypeId) {
            case R.layout.im_log_right:
                attachmentBoxBackgroundId = R.drawable.chat_item_background_shape;
                break;
            case R.layout.im_log_right_continue:
                attachmentBoxBackgroundId = R.drawable.speech_right_im_continue;
                break;
            case R.layout.im_log_left:
                attachmentBoxBackgroundId = R.drawable.chat_item_remote_background_shape;
                break;
            case R.layout.im_log_left_continue:
            default:
                attachmentBoxBackgroundId = R.drawable.speech_left_im_continue;
                break;
            }
        }

        // Update the background
        tag.attachmentBox.setBackgroundResource(attachmentBoxBackgroundId);
    }

    /**
     * Shows a cached preview at once. On a miss it shows a placeholder while an AsyncTask builds a
     * rotated thumbnail sized by mmsAttachmentThumbnailSize and adds it to the cache.
     */
    private void showImageAttachment(Tag tag) {
        tag.chatItemAttachmentFile.setVisibility(View.GONE);
        tag.attachmentImage.setBackgroundDrawable(null);

        Bitmap previewBitmap = KoinJavaComponent.get(MmsImageCache.class).getBitmap(tag.attachmentUri);
        if (previewBitmap == null) {
            // Image is not cached - load preview asynchronously
            setPlaceholderImage(tag);

            // Captured so the result can be checked against the holder's attachmentUri, which
            // changes if the recycled view is bound to another attachment before loading ends.
            final Uri uri = tag.attachmentUri;

            // THREAD_POOL_EXECUTOR lets several rows load at once instead of queueing on
            // AsyncTask's serial default executor.
            new AsyncTask<Tag, Void, Bitmap>() {

                private Tag tag;

                @Override
                protected Bitmap doInBackground(Tag... tagArg) {
                    // The holder is kept on the task for onPostExecute, which runs on the main
                    // thread.
                    tag = tagArg[0];

                    long rotation = IMProvider.getAttachmentImageRotation(context, uri);

                    Bitmap bitmap = null;
                    if (mActivity != null) {
                        bitmap = MmsUtils.getImageThumbnail(mActivity, uri,
                                (int) mActivity.getResources().getDimension(
                                        R.dimen.mmsAttachmentThumbnailSize),
                                rotation);

                        // Add preview to cache for next time
                        KoinJavaComponent.get(MmsImageCache.class).addBitmap(uri, bitmap);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // Only update the view if it still shows the same attachment
                    if (uri.equals(tag.attachmentUri)) {
                        // A null thumbnail hides the image rather than leaving the placeholder.
                        if (result != null) {
                            tag.attachmentImage.setVisibility(View.VISIBLE);
                            tag.attachmentImage.setImageBitmap(result);
                        } else {
                            tag.attachmentImage.setVisibility(View.GONE);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
        } else {
            // Image in cache.  Update the thumbnail.
            tag.attachmentImage.setVisibility(View.VISIBLE);
            tag.attachmentImage.setImageBitmap(previewBitmap);
        }
    }

    /**
     * Same flow as images, except that the thumbnail comes from the file path through
     * ThumbnailUtils at MINI_KIND, is shrunk to the thumbnail dimension and is then cached. A
     * missing path or failed thumbnail hides the image.
     */
    private void showVideoAttachment(Tag tag) {
        tag.chatItemAttachmentFile.setVisibility(View.GONE);

        Bitmap bitmap = KoinJavaComponent.get(MmsImageCache.class).getBitmap(tag.attachmentUri);

        if (bitmap == null) {
            // Image is not cached - load preview asynchronously
            final Uri uri = tag.attachmentUri;

            setPlaceholderImage(tag);

            new AsyncTask<Tag, Void, BitmapDrawable>() {
                private Tag tag;

                @Override
                protected BitmapDrawable doInBackground(Tag... params) {
                    tag = params[0];
                    String path = IMProvider.attachmentFilePath(context, uri);
                    if (path != null) {
                        Bitmap bm = ThumbnailUtils.createVideoThumbnail(path,
                                                                        MediaStore.Video.Thumbnails.MINI_KIND);
                        if (bm != null && mActivity != null) {
                            bm = MmsUtils.fitToMaxEdge(bm,
                                                       (int) mActivity.getResources()
                                                               .getDimension(R.dimen.mmsAttachmentThumbnailSize));
                            KoinJavaComponent.get(MmsImageCache.class).addBitmap(uri, bm);
                            return new BitmapDrawable(mActivity.getResources(), bm);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(BitmapDrawable result) {
                    // Only update the view if it still shows the same attachment
                    if (uri.equals(tag.attachmentUri)) {
                        if (result != null) {
                            useVideoThumbnail(tag, result);
                        } else {
                            tag.attachmentImage.setVisibility(View.GONE);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);

        } else {
            useVideoThumbnail(tag, new BitmapDrawable(mActivity.getResources(), bitmap));
        }

    }

    /**
     * Puts the frame in the background and a play overlay in front, and the overlay's drawable
     * swaps while pressed. The two states are opposites, so exactly one entry matches at a time.
     */
    private void useVideoThumbnail(Tag tag, BitmapDrawable drawable) {
        tag.attachmentImage.setBackgroundDrawable(drawable);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { -android.R.attr.state_pressed },
                           mActivity.getResources()
                                   .getDrawable(R.drawable.mms_video_normal));
        stateList.addState(new int[] { android.R.attr.state_pressed },
                           mActivity.getResources()
                                   .getDrawable(R.drawable.mms_video_pressed));
        tag.attachmentImage.setImageDrawable(stateList);
        tag.attachmentImage.invalidate();
        tag.attachmentImage.setVisibility(View.VISIBLE);
    }

    /**
     * Audio has no preview: the button shows the audio icon, and the file name label appears only
     * when the name is non-empty.
     */
    private void showAudioAttachment(Tag tag) {
        tag.attachmentImage.setVisibility(View.VISIBLE);

        if (tag.attachmentFilename != null && tag.attachmentFilename.length() > 0) {
            tag.chatItemAttachmentFile.setVisibility(View.VISIBLE);
            tag.chatItemAttachmentFile.setText(tag.attachmentFilename);
        } else {
            tag.chatItemAttachmentFile.setVisibility(View.GONE);
        }

        tag.attachmentImage.setBackgroundDrawable(null);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_pressed},
                mActivity.getResources().getDrawable(R.drawable.mms_audio_normal));
        stateList.addState(new int[]{android.R.attr.state_pressed},
                mActivity.getResources().getDrawable(R.drawable.mms_audio_pressed));
        tag.attachmentImage.setImageDrawable(stateList);
        tag.attachmentImage.invalidate();
    }

    /**
     * Unknown types show the same unsupported icon in both states, plus a fixed label.
     */
    private void showUnknownAttachment(Tag tag) {
        tag.attachmentImage.setVisibility(View.VISIBLE);
        tag.chatItemAttachmentFile.setVisibility(View.VISIBLE);
        tag.chatItemAttachmentFile.setText(R.string.mms_unsupported_attachment);
        tag.attachmentImage.setBackgroundDrawable(null);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_pressed},
                mActivity.getResources().getDrawable(R.drawable.mms_unsupported));
        stateList.addState(new int[]{android.R.attr.state_pressed},
                mActivity.getResources().getDrawable(R.drawable.mms_unsupported));
        tag.attachmentImage.setImageDrawable(stateList);
        tag.attachmentImage.invalidate();
    }

    /**
     * Clearing the background removes any video frame left on a recycled button.
     */
    private void setPlaceholderImage(Tag tag) {
        Drawable placeholderDrawable =
                mActivity.getResources().getDrawable(R.drawable.im_attachment_placeholder);
        tag.attachmentImage.setImageDrawable(placeholderDrawable);
        tag.attachmentImage.setVisibility(View.VISIBLE);
        tag.attachmentImage.setBackgroundDrawable(null);
    }

    /**
     * Sends a roster response to the specified contact.
     */
    private void sendRosterResponse(final String remoteUri,
                                    final String nick,
                                    final boolean response,
                                    ResultReceiver receiver) {
        // Hands the response to AppService as an intent. The receiver extra is null for accepts;
        // for declines it later receives a ChatConnectionResult ordinal.
        context.startService(new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SEND_ROSTER_RESPONSE")
                .putExtra("receiver", receiver)
                .putExtra("remote jid", remoteUri)
                .putExtra("nick", nick)
                .putExtra("response", response));
    }


    /**
     * Inflates the layout chosen by getItemViewType and caches its child views in a Tag that
     * bindView reads back. Group entry rows fill only text and date, so their other holder fields
     * stay null and their bind path must not touch them. findViewById returns null for views a
     * layout lacks, which is why later code null-checks several fields. remoteContinue is fixed
     * here and stays valid, because a view is only rebound to rows of the same type.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewType itemType = getItemViewType(cursor);
        View view = View.inflate(context, itemType.mId, null);
        Tag tag = new Tag();

        // Item type 3 is a group item table entry
        if (cursor.getInt(6) == 3) {
            // view holder pattern
            tag.chatItemText = (TextView) view.findViewById(R.id.chat_group_item_table_entry_text);
            tag.date = (TextView) view.findViewById(R.id.chat_item_date);
        } else {
            // view holder pattern
            tag.remoteContinue = itemType == ViewType.VIEW_TYPE_REMOTE_CONTINUE;
            tag.chatItemText = (TextView) view.findViewById(R.id.chat_item_text);
            tag.delivery = (TextView) view.findViewById(R.id.chat_item_delivery);
            tag.date = (TextView) view.findViewById(R.id.chat_item_date);
            tag.imSmsToggled = (TextView) view.findViewById(R.id.chat_item_im_sms_toggled);
            tag.progressBar = (ProgressBar) view.findViewById(R.id.chat_item_progress);
            tag.timestamp = (TextView) view.findViewById(R.id.chat_item_timestamp);
            tag.viewTypeId = itemType.mId;
            tag.textBox = (LinearLayout) view.findViewById(R.id.chat_item_box);
            // Long clicks go to this adapter, whose onLongClick returns false, so the event is not
            // consumed.
            if (tag.textBox != null) {
                tag.textBox.setOnLongClickListener(this);
            }
            tag.senderText = (TextView) view.findViewById(R.id.chat_item_sender_text);
            tag.senderAvatar = (ImageView) view.findViewById(R.id.chat_item_sender_avatar);
            tag.senderInitials = (TextView) view.findViewById(
                R.id.im_chat_item_sender_initials);
            tag.senderInitialsContainer = (FrameLayout) view.findViewById(R.id.im_chat_item_sender_initials_container);
            tag.senderImageContainer = (LinearLayout) view.findViewById(R.id.im_chat_item_sender_image_container);
            tag.attachmentBox = (LinearLayout) view.findViewById(R.id.chat_item_attachment_box);
            tag.attachmentImage = (ImageButton) view.findViewById(R.id.chat_item_attachment_image);
            tag.chatItemAttachmentFile = (TextView) view.findViewById(R.id.chat_item_attachment_file);
            tag.attachmentDelivery = (TextView) view.findViewById(R.id.chat_item_attachment_delivery);
            tag.attachmentTimestamp = (TextView) view.findViewById(R.id.chat_item_attachment_timestamp);
            tag.pictureVideoContainer = view.findViewById(R.id.file_image_container);
            tag.fileTransferImage = view.findViewById(R.id.file_transfer_image);
            tag.fileTransferFileName = view.findViewById(R.id.file_transfer_file_name);
            tag.fileTransferExtension = view.findViewById(R.id.file_transfer_file_extension);
            tag.fileTransferPressLabel = view.findViewById(R.id.file_transfer_press_label);
            tag.fileTransferRequestContainer = view.findViewById(R.id.file_transfer_request_container);
            tag.chatItemFileExtension = view.findViewById(R.id.chat_item_file_extension);
            tag.chatItemContainerInner = view.findViewById(R.id.chat_item_container_inner);
            tag.fileTransferProgressBar = view.findViewById(R.id.file_transfer_progress_bar);
            tag.fileTransferVideoIndicator = view.findViewById(R.id.file_transfer_video_indicator);
            tag.chatItemFileTransferPressLabel = view.findViewById(R.id.chat_item_file_transfer_press_label);
            tag.chatItemFileTransferProgressBar = view.findViewById(R.id.chat_item_file_transfer_progress_bar);
            tag.chatItemOpenAttachment = view.findViewById(R.id.chat_item_open_attachment);

            if (tag.attachmentBox != null) {
                tag.attachmentBox.setOnLongClickListener(this);
            }

            // Clicks on the attachment image go to onClick, which reads the URI from the image's
            // own tag.
            if (tag.attachmentImage != null) {
                tag.attachmentImage.setOnClickListener(this);
                tag.attachmentImage.setLongClickable(true);
            }
        }

        view.setTag(tag);

        return view;
    }

    /**
     * View holder for one row. It holds view references found once in newView, plus the MIME type,
     * file name and URI of the attachment last shown; the thumbnail tasks compare that URI to
     * detect reuse.
     */
    static class Tag {

        private TextView chatItemText;
        private LinearLayout chatItemContainerInner;
        private ProgressBar progressBar;
        private TextView delivery;
        private TextView timestamp;
        private TextView attachmentDelivery;
        private TextView attachmentTimestamp;

        private TextView date;

        private TextView imSmsToggled;

        /**
         * Layout resource id, read by the bubble and attachment background switches.
         */
        private int viewTypeId;
        protected boolean remoteContinue;

        private LinearLayout textBox;

        private TextView senderText;
        protected ImageView senderAvatar;
        protected TextView senderInitials;
        protected FrameLayout senderInitialsContainer;
        protected LinearLayout senderImageContainer;

        private LinearLayout attachmentBox;
        private ImageButton attachmentImage;
        private TextView chatItemAttachmentFile;
        private String attachmentMimeType;
        private String attachmentFilename;
        private Uri attachmentUri;

        private FrameLayout pictureVideoContainer;
        private ImageView fileTransferImage;
        private TextView fileTransferFileName;
        private TextView fileTransferExtension;
        private TextView fileTransferPressLabel;
        private LinearLayout fileTransferRequestContainer;
        private TextView chatItemFileExtension;
        private ProgressBar fileTransferProgressBar;
        private ImageView fileTransferVideoIndicator;
        private TextView chatItemFileTransferPressLabel;
        private ProgressBar chatItemFileTransferProgressBar;
        private ImageView chatItemOpenAttachment;
    }

    /**
     * Only attachment images get this listener. Their tag is the attachment Uri set by
     * showAttachment.
     */
    @Override
    public void onClick(View view) {
        log.user("Clicked attachment image to play/view");
        Uri uri = (Uri) view.getTag();
        AttachmentFragment.viewAttachment(mActivity, uri);
    }

    /**
     * Logs and returns false, so the long click is not consumed and other handlers still receive
     * it.
     */
    @Override
    public boolean onLongClick(View view) {
        log.i("user long clicked attachment image");
        return false;
    }

    /**
     * Operations whose text includes the chat subject: 0 for a created chat, 6 and 7 for subject
     * changes.
     */
    public static boolean groupItemTypeRequiresChatSubject(int operation) {
        return operation == 0 ||
            operation == 6 ||
            operation == 7;
    }

    /**
     * Operations 8 and 10 name the banned member, taken from column 12, in a bold span.
     */
    public static boolean groupItemTypeRequiresObjectName(int operation) {
        return operation == 10 ||
            operation == 8;
    }

    /**
     * Operations whose text names the participant from column 7. Operation 6 also uses it to
     * choose between its two wordings.
     */
    public static boolean groupItemTypeRequiresParticipantName(int operation) {
        return operation == 1 ||
            operation == 3 ||
            operation == 4 ||
            operation == 6 ||
            operation == 8 ||
            operation == 9;
    }

    /**
     * Placed around names inside the outer font. BOLD closes that font and opens bold with a
     * second colour; UNBOLD closes both and reopens the outer colour, so the wrapper's final
     * closing tag still has a font to close.
     */
    private static final String PARTICIPANT_BOLD = "<b></font><font color='#66696a'>";
    private static final String PARTICIPANT_UNBOLD = "</font></b><font color = '#9da0a2'>";
}
