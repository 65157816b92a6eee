package com.cysadex.im.frontend;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;

/**
 * Loads rows of the IM provider for a chat screen, reloading when they change. The IM system in
 * use when the loader was made is kept for subclasses that post-process the rows.
 */
public class IMChatsCursorLoader extends CursorLoader
{
    protected final IMSystem imSystem;

    public IMChatsCursorLoader(Context context,
                               Uri uri,
                               String[] projection,
                               String selection,
                               String[] selectionArgs,
                               String sortOrder)
    {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        imSystem = IMSystemHolder.getIMSystem();
    }
}
