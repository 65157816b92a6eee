package com.cysadex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.fakes.FakeMediaProvider;

import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media provider (authority media): Robolectric's FakeMediaProvider,
 * plus what Android's provider adds to each row it is given: the title key derived from the title
 * (RingtoneManager sorts the ringtones by it). The host registers it at boot.
 */
public class DeviceMediaProvider extends ContentProvider {
    private FakeMediaProvider media;

    @Override
    public boolean onCreate() {
        media = new FakeMediaProvider();
        media.attachInfo(getContext(), null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return media.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        return media.query(uri, projection, queryArgs, cancellationSignal);
    }

    @Override
    public String getType(Uri uri) {
        return media.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return media.insert(uri, withTitleKey(values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return media.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return media.update(uri, withTitleKey(values), selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return media.openFile(uri, mode);
    }

    @SuppressWarnings("deprecation")
    private static ContentValues withTitleKey(ContentValues values) {
        if (values == null || !values.containsKey(MediaStore.Audio.Media.TITLE)
                || values.containsKey(MediaStore.Audio.Media.TITLE_KEY)) {
            return values;
        }
        ContentValues keyed = new ContentValues(values);
        keyed.put(MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.keyFor(values.getAsString(MediaStore.Audio.Media.TITLE)));
        return keyed;
    }
}
