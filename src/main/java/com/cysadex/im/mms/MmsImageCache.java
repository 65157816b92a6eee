package com.cysadex.im.mms;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;

/**
 * The MmsImageCache holds bitmaps of MMS images for use in the message list. It maintains
 * a finite list of bitmaps, and removes the oldest entry when it exceeds a given threshold.
 */
public class MmsImageCache {
    /**
     * At most 10 bitmaps are kept. The 11th add evicts the first one added.
     */
    private static final int CACHE_SIZE = 10;
    private final HashMap<Uri, Bitmap> mCache;
    /**
     * This is a ring of insertion order. mUriPointer is the next slot to be overwritten, and the
     * URI held there is the one evicted.
     */
    private final Uri[] mUris;
    private int mUriPointer;
    
    public MmsImageCache() {
        mCache = new HashMap<Uri, Bitmap>(CACHE_SIZE);
        mUris = new Uri[CACHE_SIZE];
    }
    
    /**
     * Returns null on a miss.
     */
    public Bitmap getBitmap(Uri uri) {
        return mCache.get(uri);
    }
    
    public synchronized void addBitmap(Uri uri, Bitmap bitmap) {
        // Get the Uri at the current position of the uri 'pointer'...
        Uri uriToRemove = mUris[mUriPointer];
        // ...and remove it from the cache.
        if (uriToRemove != null) {
            mCache.remove(uriToRemove);
        }

        // Now add the new Uri to the cache, adding the pair of URI and bitmap to the map...
        mCache.put(uri, bitmap);
        
        // ... and move the uri 'pointer' forward one.
        mUris[mUriPointer] = uri;
        // The pointer wraps after the last slot, going from 9 back to 0.
        if (mUriPointer == CACHE_SIZE-1) {
            mUriPointer = 0;
        }
        else {
            mUriPointer++;
        }
    }

    /**
     * This empties both the map and the ring, so the next add starts again at slot 0.
     */
    public synchronized void clear() {
        mCache.clear();
        mUriPointer = 0;
        for (int i=0; i<CACHE_SIZE; i++) {
            mUris[i] = null;
        }
    }
}
