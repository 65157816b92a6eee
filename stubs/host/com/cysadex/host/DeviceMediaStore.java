package com.cysadex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's media store (the host's part, which Robolectric leaves out): the audio
 * items of the "internal" and "external" volumes (content://media/VOLUME/audio/media[/ID]) kept in
 * a table, with the title key the media scanner derives from the title, and each item's bytes in a
 * file of its own. Queries select, project and sort as the platform's media provider does.
 */
public class DeviceMediaStore extends ContentProvider {
    private SQLiteDatabase db;
    private File files;

    /** Puts the media store on the device (once its content resolver has been reset for a run). */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        Robolectric.buildContentProvider(DeviceMediaStore.class).create(info);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT,"
                + " title TEXT, title_key TEXT, _display_name TEXT, _data TEXT, mime_type TEXT,"
                + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0,"
                + " _size INTEGER, duration INTEGER, artist TEXT, album TEXT, relative_path TEXT,"
                + " date_added INTEGER, owner_package_name TEXT)");
        files = new File(System.getProperty("java.io.tmpdir"), "device-media-" + System.nanoTime());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (projection != null) {
            addColumns(projection);
        }
        return db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        addColumns(row.keySet().toArray(new String[0]));
        row.put("volume_name", volume(uri));
        String title = row.getAsString(MediaStore.MediaColumns.TITLE);
        if (title != null) {
            row.put(MediaStore.Audio.AudioColumns.TITLE_KEY, title.toLowerCase(Locale.ROOT));
        }
        long id = db.insert("audio", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volume(uri)), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addColumns(values.keySet().toArray(new String[0]));
        return db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The items' files go with their rows, as the platform's media provider deletes them.
        try (Cursor c = db.query("audio", new String[] {"_id"}, where(uri, selection), args(uri, selectionArgs),
                null, null, null)) {
            while (c.moveToNext()) {
                new File(files, c.getString(0)).delete();
            }
        }
        return db.delete("audio", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = id(uri);
        if (id == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(files, id);
        if (!file.exists() && !mode.contains("w")) {
            throw new FileNotFoundException(uri.toString());
        }
        files.mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The volume of a media URI; the primary external volume is "external". */
    private static String volume(Uri uri) {
        String volume = uri.getPathSegments().isEmpty() ? "external" : uri.getPathSegments().get(0);
        return volume.startsWith("external") ? "external" : volume;
    }

    /** The item ID at the end of an item URI, else null. */
    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 4 ? segments.get(3) : null;
    }

    private static String where(Uri uri, String selection) {
        String where = "volume_name = ?" + (id(uri) != null ? " AND _id = ?" : "");
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int fixed = id(uri) != null ? 2 : 1;
        String[] args = new String[fixed + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = volume(uri);
        if (fixed == 2) {
            args[1] = id(uri);
        }
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, fixed, selectionArgs.length);
        }
        return args;
    }

    /** Columns the platform's media store has and this table lacks so far are added as they are named. */
    private void addColumns(String[] names) {
        for (String name : names) {
            if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                continue;
            }
            try (Cursor c = db.rawQuery("SELECT * FROM audio LIMIT 0", null)) {
                if (c.getColumnIndex(name) >= 0) {
                    continue;
                }
            }
            db.execSQL("ALTER TABLE audio ADD COLUMN " + name);
        }
    }
}
