/*
 * Handles the service replies for a group chat started from a group contact, holding the activity
 * and the recipient list until those replies arrive. When a create reply succeeds, it turns the
 * recipients into chat addresses and asks AppService to invite them. It passes itself as the
 * receiver of that request, so the invite reply returns to this same method. The group chat screen
 * opens right away, without waiting for the invite result. A failed create or invite shows a
 * toast, and replies with any other action are ignored.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;

import java.util.ArrayList;

/**
 * Receives the replies for a group chat started with the members of a group contact: once the
 * room is created, the members are invited and the group chat is opened.
 */
public class CreateMUCFromGroupContactResultReceiver extends ResultReceiver
{
    private static final Logger log = new Logger(CreateMUCFromGroupContactResultReceiver.class);

    private final Activity mActivity;
    private final ArrayList<IMRecipient> mRecipients;

    public CreateMUCFromGroupContactResultReceiver(Handler handler, Activity activity, ArrayList<IMRecipient> recipients)
    {
        super(handler);
        mActivity = activity;
        mRecipients = recipients;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // resultCode must be the ordinal of a ChatConnectionResult. A code outside that range
        // throws ArrayIndexOutOfBoundsException.
        ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
        // One receiver gets both the create and the invite replies; "action copy" tells them apart.
        String action = resultData.getString("action copy");
        if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CREATE_GROUP_CHAT".equals(action))
        {
            if (result.isSuccess())
            {
                String conversationId = resultData.getString("conversation id");
                log.i("Group chat ", conversationId, " created, inviting ", mRecipients.size(), " members");
                // The recipients are converted to chat addresses through the current IM system.
                String[] jids = IMUtils.jidsForRecipients(mRecipients.toArray(new IMRecipient[0]),
                                                          IMSystemHolder.getIMSystem());
                // Passing this receiver routes the invite reply back into onReceiveResult, where
                // it arrives under the INVITE_GROUP_CHAT_PARTICIPANTS action.
                mActivity.startService(new Intent(mActivity, AppService.class)
                        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INVITE_GROUP_CHAT_PARTICIPANTS")
                        .putExtra("receiver", this)
                        .putExtra("conversation id", conversationId)
                        .putExtra("remote jids", jids));
                // The chat opens before the invite reply arrives. An invite that fails later only
                // shows a toast; the room stays open.
                IMConversationHelper.showForGroupChat(mActivity, mRecipients, conversationId);
            }
            else
            {
                log.w("Failed to create group chat: ", result);
                new ToastDisplayer(mActivity).showToast(R.string.im_unable_to_create_group_chat, Toast.LENGTH_LONG);
            }
        }
        else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action))
        {
            if (result.isSuccess())
            {
                log.i("Invite group chat participants succeeded");
            }
            else
            {
                log.w("Failed to invite group chat participants: ", result);
                // A failed invite does not remove the created room or close the chat screen.
                new ToastDisplayer(mActivity).showToast(R.string.im_unable_to_add_participants_to_group_chat, Toast.LENGTH_LONG);
            }
        }
    }
}
