package com.cysadex.host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for the device's content service as it tells observers of a change: besides the
 * observers of the changed address and of the addresses above it (what Robolectric does), Android
 * also tells those watching an address below it, e.g. a change to content://a/view reaches a
 * cursor on content://a/view/42.
 */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        List<Object> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        String path = uri.getPath() == null ? "" : uri.getPath();
        for (Object entry : entries) {
            Uri watched = ReflectionHelpers.getField(entry, "uri");
            ContentObserver watcher = ReflectionHelpers.getField(entry, "observer");
            if (watcher != observer && uri.getAuthority() != null && uri.getAuthority().equals(watched.getAuthority())
                    && watched.getPath() != null && watched.getPath().startsWith(path + "/")) {
                watcher.dispatchChange(false, uri);
            }
        }
    }
}
