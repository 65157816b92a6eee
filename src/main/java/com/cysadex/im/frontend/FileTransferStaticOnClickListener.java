package com.cysadex.im.frontend;

import android.content.Context;
import android.net.Uri;
import android.view.View;

/**
 * This captures one row's file-transfer values and forwards each click to a static IMAdapter
 * handler, so it holds no adapter.
 */
public final class FileTransferStaticOnClickListener implements View.OnClickListener {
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
        IMAdapter._lambda$bindViewForFileTransfer$9(uri, flag, context, id, name, v);
    }
}
