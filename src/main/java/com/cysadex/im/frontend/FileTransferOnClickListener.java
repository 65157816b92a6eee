package com.cysadex.im.frontend;

import android.content.Context;
import android.net.Uri;
import android.view.View;

/**
 * This captures the values bound for one file-transfer row and forwards each click, along with the
 * clicked view, to the adapter instance's handler for that row.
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
        adapter._lambda$bindViewForFileTransfer$4$IMAdapter(position, view, flag, context, id, name, uri, v);
    }
}
