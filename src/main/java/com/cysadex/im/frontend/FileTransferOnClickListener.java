package com.cysadex.im.frontend;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMFileTransfer;
import com.cysadex.im.mms.AttachmentFragment;

/**
 * This captures the values bound for one file-transfer row (position is the transfer state, flag
 * whether the file comes from the server, name the remote address) and handles a click on the
 * row's text box as IMAdapter does: accept, cancel or resend the transfer, else open the file.
 */
public final class FileTransferOnClickListener implements View.OnClickListener {
    private final IMAdapter adapter;
    private final Context context;
    private final long id;
    private final String name;
    private final Uri uri;
    private final View view;
    private final boolean flag;
    private final int position;

    public FileTransferOnClickListener(IMAdapter adapter, int position, View view, boolean flag, Context context, long id, String name, Uri uri) {
        this.adapter = adapter;
        this.position = position;
        this.view = view;
        this.flag = flag;
        this.context = context;
        this.id = id;
        this.name = name;
        this.uri = uri;
    }

    @Override
    public final void onClick(View v) {
        // The row is in request-view mode when its layout has no retry button
        boolean requestViewVisible = view.findViewById(R.id.fileTransferRetry) == null;
        if (position == 0) {
            if (!requestViewVisible) {
                if (flag) {
                    IMFileTransfer.cancelInboundFileTransfer(context, id);
                } else {
                    IMFileTransfer.cancelOutgoingFileTransfer(context, id);
                }
            } else {
                IMFileTransferHelper.accept(context, id);
            }
        } else if (position == 1) {
            if (flag) {
                IMFileTransfer.cancelInboundFileTransfer(context, id);
            } else {
                IMFileTransfer.cancelOutgoingFileTransfer(context, id);
            }
        } else if (!flag && (position == 3 || position == 4 || position == 5) && !requestViewVisible) {
            IMFileTransferHelper.resend(context, name, id);
        } else {
            AttachmentFragment.viewUri(adapter.mActivity, uri, R.string.ft_file_cannot_be_viewed);
        }
    }
}
