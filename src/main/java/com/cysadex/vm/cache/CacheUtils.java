package com.cysadex.vm.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods used by the Cache classes. These are factored into a separate class, so we can easily override the methods to give more
 * predictable results in tests.
 */
public class CacheUtils
{
    private final static Logger log = new Logger(CacheUtils.class);

    private final Context context;

    /**
     * The context is used only by isStorageOwnedByPc. The cache directory methods take their own
     * context.
     */
    public CacheUtils(Context context)
    {
        this.context = context;
    }

    /**
     * Test if the external storage is available for reading and writing.
     *
     * @return True if the external storage can be read and written.
     */
    public boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        log.d("External storage state: ", state);
        // Only MEDIA_MOUNTED counts. A read-only mount returns false, so new files go to internal
        // storage.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Test whether or not the voicemail file is accessible
     * Note this informs external code of whether this util considers the file accessible or not.
     */
    public boolean isFileAccessible(File file)
    {
        // All three checks are needed. A file that exists but is read-only counts as inaccessible.
        return (file.exists() && file.canRead() && file.canWrite());
    }


    /**
     * Returns the location of the external cache directory associated with the given context.
     * 
     * @param context Context to get cache dir for.
     * @return The external storage location. Can be null if external storage has not been mounted.
     */
    public File getExternalCacheDir(Context context)
    {
        return context.getExternalCacheDir();
    }

    /**
     * Starts rm in a separate process and returns without waiting for it. The caller gets the
     * Process to wait on or ignore. The path is passed as its own argument with no shell, so
     * spaces in it are not split.
     */
    public Process deleteDirAndContents(File dir) throws IOException
    {
        log.d("Invoking rm to delete ", dir);
        String dirPath = dir.getCanonicalPath();
        String[] args = {"rm", "-r", dirPath};
        return Runtime.getRuntime().exec(args);
    }

    /**
     * Returns whether this device's external storage appears to be used by a computer, i.e. mounted as a USB drive, making
     * it read only.
     *
     * The external storage is taken to be used by the computer if it is read only and the device is also being charged
     * through USB.
     *
     * @return true if the device appears to be connected to a computer, which has its storage
     * mounted as a USB drive.
     */
    public boolean isStorageOwnedByPc()
    {
        String externalStorageState = Environment.getExternalStorageState();
        boolean storageIsReadOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

        boolean chargingOverUsb = false;
        if (storageIsReadOnly)
        {
            // Registering a null receiver just returns the sticky ACTION_BATTERY_CHANGED intent,
            // and nothing stays registered.
            Intent batteryCheckIntent =
                    context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A missing extra defaults to 0, which is not USB, so the storage is then not treated
            // as PC-owned.
            int plugState = batteryCheckIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            chargingOverUsb = (plugState == BatteryManager.BATTERY_PLUGGED_USB);
        }

        return storageIsReadOnly && chargingOverUsb;
    }
}
