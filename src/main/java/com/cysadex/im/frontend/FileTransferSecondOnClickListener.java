package com.cysadex.im.frontend;

import android.content.Context;
import android.view.View;

/**
 * This captures one row's position, view and transfer values and forwards each click to a static
 * IMAdapter handler, without holding an adapter.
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
        IMAdapter._lambda$bindViewForFileTransfer$3(position, view, flag, context, id, name, v);
    }
}
