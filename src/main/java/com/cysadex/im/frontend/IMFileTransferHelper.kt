/*
 * Builds the display text for a file transfer and asks AppService to send, accept or resend a
 * file. fileTransferTextForDisplay picks a string resource by direction (received or sent) and
 * status code, then fills it with the file name and a formatted size. send, accept and resend each
 * build an explicit intent for AppService with an action string and extras, then start it. The
 * extra keys contain spaces and must match, character for character, the keys the service reads
 * back.
 */
package com.cysadex.im.frontend

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cysadex.common.Utils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.log.Logger

object IMFileTransferHelper {
    private val log = Logger(IMFileTransferHelper::class.java)

    @JvmStatic
    fun fileTransferTextForDisplay(context: Context, received: Boolean, status: Int, filename: String, fileSize: Long): String {
        // Status values: 0 requested, 2 completed, 3 cancelled, 4 error, 5 rejected, anything else in progress
        val formatString = when {
            // Each branch maps the status codes listed above to one resource, for example
            // received=true with status 3 gives ft_receiving_cancelled, and status 1 or any
            // unlisted value gives the in-progress text ft_receiving_file.
            received -> {
                when (status) {
                    0 -> R.string.ft_receiving_requested
                    2 -> R.string.ft_receiving_completed
                    3 -> R.string.ft_receiving_cancelled
                    4 -> R.string.ft_receiving_error
                    5 -> R.string.ft_receiving_rejected
                    else -> R.string.ft_receiving_file
                }
            }
            else -> {
                // Same mapping for outgoing transfers, for example received=false with status 5
                // gives ft_sending_rejected.
                when (status) {
                    0 -> R.string.ft_sending_requested
                    2 -> R.string.ft_sending_completed
                    3 -> R.string.ft_sending_cancelled
                    4 -> R.string.ft_sending_error
                    5 -> R.string.ft_sending_rejected
                    else -> R.string.ft_sending_file
                }
            }
        }
        // The chosen format string takes two arguments in this order: the file name, then the size
        // text that Utils.bytesToString builds from fileSize.
        return context.getString(formatString, filename, Utils.bytesToString(context, fileSize))
    }

    @JvmStatic
    fun send(context: Context, fileUri: Uri, remoteJid: String) {
        // Each call builds a fresh explicit intent, so the service gets one command per call and
        // must read the conversation JID and file Uri from the extras.
        val intent = Intent(context, AppService::class.java)
        intent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SEND_FILE"
        intent.putExtra("remote jid", remoteJid)
        intent.putExtra("file uri", fileUri)
        context.startService(intent)
    }

    @JvmStatic
    fun accept(context: Context, itemId: Long) {
        // Accepting needs only the item id, so the service must find the transfer by that id.
        val intent = Intent(context, AppService::class.java)
        intent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.RECEIVE_FILE"
        intent.putExtra("item id", itemId)
        context.startService(intent)
    }

    @JvmStatic
    fun resend(context: Context, remoteJid: String, itemId: Long) {
        // Resend carries both the JID and the item id of the transfer to repeat.
        val intent = Intent(context, AppService::class.java)
        intent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.RESEND_FILE"
        intent.putExtra("remote jid", remoteJid)
        intent.putExtra("item id", itemId)
        context.startService(intent)
    }
}
