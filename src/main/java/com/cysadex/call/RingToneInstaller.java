package com.cysadex.call;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Copies the ringtone from the assets directory onto external storage (if
 * necessary) and registers it as a ringtone.
 *
 * Requires the WRITE external storage permission.
 *
 * For Android Q and above, the ringtone is inserted into the MediaStore, which
 * takes care of storing the file in external storage. Below Q, the file is
 * copied into the external Ringtones directory and a MediaStore record
 * pointing to that file is added.
 */
public class RingToneInstaller
{
    private static final String INTERNAL_RINGTONE_FILENAME = "ringtone.mp3";
    /**
     * Set when checkInstalled stops for lack of storage permission, and consumed by
     * checkInstalledAfterPermissions. Being static, it lasts only as long as the process.
     */
    private static boolean pendingInstall;

    private static final Logger log = new Logger(RingToneInstaller.class);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RingToneInstaller()
    {
    }

    /**
     * Find the internal URI of the ring tone if it's there, otherwise return a
     * default ring tone.
     */
    public static Uri getRingToneUri(Context context)
    {
        // This is the same title the installer writes into MediaStore, so a title match finds our
        // row.
        String appRingtoneName = context.getString(R.string.BRAND_RINGTONE_NAME);

        RingtoneManager ringtones = new RingtoneManager(context);
        Cursor cur = ringtones.getCursor();
        try
        {
            // idx must advance on every non-matching row so it keeps equal to the cursor position
            // that getRingtoneUri expects.
            int idx = 0;

            while (cur.moveToNext())
            {
                String ringtoneName = cur.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                if (appRingtoneName.equals(ringtoneName))
                {
                    // Found a ringtone with our name - return it
                    return ringtones.getRingtoneUri(idx);
                }
                idx++;
            }
        }
        finally
        {
            // In the finally block so the early return from inside the loop also releases the
            // cursor.
            cur.deactivate();
        }

        // App's ringtone metadata has not been found so just return the default
        // ring tone
        return Settings.System.DEFAULT_RINGTONE_URI;
    }

    /**
     * If the ring tone is not installed, copy the ringtone from the assets
     * directory onto external storage, then clean up stale internal ringtone
     * records. If the storage permission is missing, the install is deferred
     * until it has been granted.
     */
    public static void checkInstalled(Context context)
    {
        // Check that we have external storage permissions.
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have external storage permissions, wait until we do.
            log.i("Can't install now, no external permissions - wait for them to be granted");
            // Nothing retries by itself; the install runs only when checkInstalledAfterPermissions
            // is called after the grant.
            pendingInstall = true;
            return;
        }

        // Install the ringtone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // From Q, the bytes go through a MediaStore Uri and no file path is written.
            installRingtoneToExternalMediaStorage(context);
        }
        else
        {
            // Below Q, a real file is written and a MediaStore row points at its path.
            installRingtoneToExternalRingtonesDirectory(context);
        }

        // Clean up any left over copies in the internal storage, removing all but the current one.
        File filesdir = new File(context.getFilesDir(), "");
        // The cleanup keeps at most one internal MediaStore row whose DATA equals exactly this
        // path.
        String ringtoneFileAbsPath = new File(filesdir, INTERNAL_RINGTONE_FILENAME).getAbsolutePath();
        // Runs after either install path, whether or not the install succeeded.
        ensureOnlyOneRingtoneInstalledInternally(context, ringtoneFileAbsPath);
    }

    /**
     * Installs the ringtone to external storage and creates the ringtone Uri in Media Store.
     * @param context to add the Uri to
     */
    private static void installRingtoneToExternalMediaStorage(Context context)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Scan the ringtones for any that belong to our app and whose file can still be
        // opened. If we find one, the ringtone is considered installed. Multiple matches
        // are only logged.
        boolean exists = false;
        // The selection matches every external ringtone, not only ours. Ownership is decided by
        // title inside the loop.
        try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                 baseUri,
                KEY_PROJECTION_EXTERNAL,
                                                 MediaStore.Audio.Media.IS_RINGTONE + "=1",
                                                 null,
                                                 null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                // Duplicates are only logged here. Every row is still checked below.
                if (cursor.getCount() > 1)
                {
                    log.w("Multiple of our ringtones detected in external storage");
                }

                // Go through each instance that could possibly be on this device and if we can
                // find the file, then consider it matching - otherwise delete its metadata.
                do
                {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    // Rows whose title is not ours are never touched.
                    if (!ringtoneBelongsToThisApp(context, title))
                    {
                        // retain this one
                        log.d("Retained ringtone ", id, " ", title);
                    }
                    else
                    {
                        Uri foundRingtone = ContentUris.withAppendedId(baseUri, id);
                        log.i("Found orphan ringtone metadata ", id, " ", title);
    
                        // Opening the stream is the existence test. Nothing is read, and
                        // try-with-resources closes it at once.
                        try (InputStream is = contentResolver.openInputStream(foundRingtone))
                        {
                            // Success means we were able to open the file for reading. Try to
                            // disregard all other reasons other than it does not exist. IOException
                            // will handle more specific errors.
                            log.i("Ringtone file exists - no need to delete metadata");
                            // Once any of our rows opens, no new copy is inserted. Later rows are
                            // still checked, and those without a file are deleted.
                            exists = true;
                        }
                        catch (FileNotFoundException ex)
                        {
                            log.i("Ringtone file no longer exists - deleting metadata");
                            // Removes the stale row. If none of our rows survive, exists stays
                            // false and the asset is inserted again below.
                            contentResolver.delete(foundRingtone, null, null);
                        }
                        catch (IOException ex)
                        {
                            log.i("IO Exception checking for ringtone file existence - deleting metadata");
                            contentResolver.delete(foundRingtone, null, null);
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        // Copy the ringtone from the module into external storage - only if it's not present
        if (exists)
        {
            // It's already present
            log.i("Ringtone already installed - nothing to do");
        }
        else
        {
            // Copy the ringtone into the MediaStore
            try (InputStream ringtone = context.getAssets().open(INTERNAL_RINGTONE_FILENAME))
            {
                // SIZE is taken from available() on the freshly opened asset stream.
                ContentValues newValues = createRingtoneMediaStoreContentValues(context, ringtone.available());

                // Rather than setting the DATA (absolute path to the file) column, put a
                // DISPLAY_NAME (filename) and obtain a Uri from the location URI.
                String ringTonePath = context.getString(R.string.BRAND_RINGTONE_NAME) + ".mp3";
                // The file name is the brand ringtone name plus ".mp3"; a name of Chime gives
                // Chime.mp3.
                newValues.put(MediaStore.Audio.Media.DISPLAY_NAME, ringTonePath);
                // Insert creates the row and returns the Uri whose "w" descriptor receives the
                // bytes below.
                Uri contentUri = contentResolver.insert(baseUri, newValues);
                try (OutputStream outStream = new FileOutputStream(contentResolver.openFileDescriptor(contentUri, "w").getFileDescriptor()))
                {
                    // The buffer is sized from available(), filled by one read and written in one
                    // write.
                    byte[] buffer = new byte[ringtone.available()];
                    ringtone.read(buffer);
                    outStream.write(buffer);
                }
                catch (IOException ex)
                {
                    log.exception("IO exception writing ringtone to external storage", ex);
                }
            }
            catch (IOException ex)
            {
                // Failures are logged and swallowed, so checkInstalled still goes on to the
                // internal cleanup.
                log.exception("Could not open ringtone file from assets", ex);
            }

            log.i("Ringtone successfully installed");
        }
    }

    /**
     * Copies the ringtone into the external Ringtones directory and adds a MediaStore
     * record pointing to that file.
     */
    private static void installRingtoneToExternalRingtonesDirectory(Context context)
    {
        // Only the presence of this file decides whether to install. Its contents are not compared
        // with the asset.
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                                 INTERNAL_RINGTONE_FILENAME);
        String ringtoneFilePath = ringtone.getAbsolutePath();
        // Copy the ringtone from the module into external storage - only if it's not present
        if (!ringtone.exists())
        {
            // Copy the ringtone to the SDcard
            try (InputStream is = context.getAssets().open(INTERNAL_RINGTONE_FILENAME);
                 OutputStream os = new FileOutputStream(ringtone))
            {
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                os.write(buffer);
            }
            catch (IOException ex)
            {
                log.exception("Failed to install ringtone", ex);
                // A null file marks the failed copy, so no MediaStore row is added for it.
                ringtone = null;
            }

            if (ringtone != null)
            {
                // SIZE here is the length of the file just written.
                ContentValues newValues = createRingtoneMediaStoreContentValues(context, ringtone.length());
                // DATA holds the absolute path, so the row refers to the copied file.
                newValues.put(MediaStore.Audio.Media.DATA, ringtoneFilePath);

                // The content Uri is the one MediaStore gives for this file path.
                Uri newRingtoneUri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFilePath);
                ContentResolver contentResolver = context.getContentResolver();

                // Any failure of the delete is logged and ignored so that the insert still runs.
                try
                {
                    log.i("Try and delete the ringtone metadata row if it already exists");
                    contentResolver.delete(newRingtoneUri, null, null);
                }
                catch (Exception e)
                {
                    log.i("Unable to delete existing ringtone");
                }

                contentResolver.insert(newRingtoneUri, newValues);
            }

            log.i("Ringtone successfully installed");
        }
        else
        {
            // It's already present
            log.i("Ringtone already installed - nothing to do");
        }
    }

    /**
     * Removes Media Store records of internal ringtones whose file does not exist and
     * which either lie under the app's files directory or belong to this app. Then
     * removes all but one of the records that use the given path.
     *
     * @param context          to modify
     * @param ringtonePathName Full path of the internal ringtone file
     */
    static void ensureOnlyOneRingtoneInstalledInternally(Context context, final String ringtonePathName)
    {
        ContentResolver contentResolver = context.getContentResolver();
        // Only the internal audio volume is cleaned here.
        Uri baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

        // Scan for any ringtones that belong to our app in the internal storage and
        // remove them if the ringtone file does not exist - i.e Media Store has orphan rows.
        try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                 baseUri,
                KEY_PROJECTION_INTERNAL,
                                                 MediaStore.Audio.Media.IS_RINGTONE + "=1",
                                                 null,
                                                 null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                    // If the file does not exist and it was installed in the app's internal
                    // storage or belongs to this app, remove its record.
                    boolean fileNotExists = !new File(path).exists();
                    // A row is deleted only if its file is missing and either its path lies under
                    // the files directory with the "/com.cysadex" prefix, or its title is ours.
                    // Rows whose file exists are always kept. If getFilesDir() is /d/files, a path
                    // starting /d/files/com.cysadex matches.
                    if (fileNotExists &&
                        (path.startsWith(context.getFilesDir().getPath() + "/com.cysadex") ||
                         ringtoneBelongsToThisApp(context, title)))
                    {
                        Uri orphanedRingtone = ContentUris.withAppendedId(baseUri, id);
                        log.i("Deleting orphan ", id, " ", path);
                        contentResolver.delete(orphanedRingtone, null, null);
                    }
                    else
                    {
                        // retain this one
                        log.d("Retained ringtone ", id, " ", path);
                    }
                } while (cursor.moveToNext());
            }
        }

        // Remove all but the last record with this path.
        try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                 baseUri,
                KEY_PROJECTION_INTERNAL,
                                                 MediaStore.Audio.Media.DATA + "=?",
                                                 new String[] { ringtonePathName },
                                                 null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                // The row that is last in the provider's default order, with no sort given, is
                // never deleted. With one matching row nothing is deleted, and with none the loop
                // is not entered.
                while (!cursor.isLast())
                {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    Uri oneToDelete = ContentUris.withAppendedId(baseUri, id);
                    log.i("Cleaning up ", id, " ", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                    contentResolver.delete(oneToDelete, null, null);
                    cursor.moveToNext();
                }
            }
        }
    }

    /**
     * The required columns and their values when adding the ringtone to Media Store.
     *
     * @param context      The context to use for resources - string resources.
     * @param size         The size of the ringtone file.
     * @return The desired content values.
     */
    static ContentValues createRingtoneMediaStoreContentValues(Context context, long size)
    {
        // IS_RINGTONE true is what the IS_RINGTONE=1 queries above select on. TITLE is the brand
        // name that getRingToneUri and ringtoneBelongsToThisApp match.
        ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.Audio.Media.TITLE, context.getString(R.string.BRAND_RINGTONE_NAME));
        newValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        newValues.put(MediaStore.Audio.Media.SIZE, size);
        newValues.put(MediaStore.Audio.Media.ARTIST, "");
        newValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        newValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        newValues.put(MediaStore.Audio.Media.IS_ALARM, false);
        newValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return newValues;
    }

    /**
     * Once the app has the necessary permissions, this will be called to check
     * for installing the ringtone if necessary.
     */
    public static void checkInstalledAfterPermissions(Context context)
    {
        // Cleared before the call so that a repeat call does not install twice. checkInstalled
        // sets the flag again if permission is still missing.
        if (pendingInstall)
        {
            pendingInstall = false;
            checkInstalled(context);
        }
    }

    /*
     * Whether a ringtone with the given title belongs to this app: its title is
     * the brand ringtone name, "Accession" or "MaX UC".
     */
    private static boolean ringtoneBelongsToThisApp(Context context, final String title)
    {
        // Rows titled "Accession" or "MaX UC" count as ours too, so they are also subject to the
        // orphan cleanup.
        return "Accession".equals(title) || "MaX UC".equals(title) || context.getString(R.string.BRAND_RINGTONE_NAME).equals(title);
    }

    /*
     * The projection for internal ringtones.
     */
    private static final String[] KEY_PROJECTION_INTERNAL =
    {
        MediaStore.Audio.Media._ID,             // 0
        MediaStore.Audio.Media.DATA,            // 1
        MediaStore.Audio.Media.IS_RINGTONE,     // 2
        MediaStore.Audio.Media.TITLE            // 3
    };

    /*
     * The projection for external ringtones - includes display name.
     */
    private static final String[] KEY_PROJECTION_EXTERNAL =
    {
        MediaStore.Audio.Media._ID,             // 0
        MediaStore.Audio.Media.DATA,            // 1
        MediaStore.Audio.Media.IS_RINGTONE,     // 2
        MediaStore.Audio.Media.TITLE,           // 3
        MediaStore.Audio.Media.DISPLAY_NAME     // 4
    };
}
