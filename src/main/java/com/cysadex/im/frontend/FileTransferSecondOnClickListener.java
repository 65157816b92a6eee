package com.cysadex.im.frontend;

import android.content.Context;
import android.view.View;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMFileTransfer;

/**
 * This captures one row's transfer state (position), view and transfer values (flag: the file
 * comes from the server; name: the remote address) and handles a click on a picture or video
 * request as IMAdapter does, without holding an adapter.
 */
public final class FileTransferSecondOnClickListener implements View.OnClickListener {
    private final Context context;
    private final long id;
    private final String name;
    private final View view;
    private final boolean flag;
    private final int position;

    public FileTransferSecondOnClickListener(int position, View view, boolean flag, Context context, long id, String name) {
        this.position = position;
        this.view = view;
        this.flag = flag;
        this.context = context;
        this.id = id;
        this.name = name;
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
        } else if (!flag && (position == 3 || position == 4 || position == 5)) {
            if (!requestViewVisible) {
                IMFileTransferHelper.resend(context, name, id);
            }
        }
    }
}
