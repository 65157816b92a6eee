package com.cysadex.im.frontend;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.im.IMFileTransfer;
import com.cysadex.log.Logger;

/**
 * This captures one row's file-transfer values (flag: the file comes from the server; name: the
 * direction name for analytics) and handles a click on the cancel button as IMAdapter does, so it
 * holds no adapter.
 */
public final class FileTransferStaticOnClickListener implements View.OnClickListener {
    private static final Logger log = new Logger(FileTransferStaticOnClickListener.class);
    private final Uri uri;
    private final boolean flag;
    private final Context context;
    private final long id;
    private final String name;

    public FileTransferStaticOnClickListener(Uri uri, boolean flag, Context context, long id, String name) {
        this.uri = uri;
        this.flag = flag;
        this.context = context;
        this.id = id;
        this.name = name;
    }

    @Override
    public final void onClick(View v) {
        log.user("Cancel file transfer file ", uri);

        if (flag) {
            IMFileTransfer.cancelInboundFileTransfer(context, id);
        } else {
            IMFileTransfer.cancelOutgoingFileTransfer(context, id);
        }

        AnalyticsAgent.logEvent("FT cancelled", "direction", name);
    }
}
