package com.cysadex.contacts.frontend;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.cysadex.common.frontend.Irrelevant;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.im.IMProvider;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

/**
 * Registers for presence-related changes and notifies a listener when one occurs, using a
 * RxJava subscription that emits at most once per 5 seconds.
 */
public class PresenceObserver
{
    private final ContentResolver contentResolver;
    private final PresenceChangeListener presenceChangeListener;
    private final Disposable disposable;

    public PresenceObserver(Context context, PresenceChangeListener presenceChangeListener)
    {
        this.presenceChangeListener = presenceChangeListener;
        this.contentResolver = context.getContentResolver();

        // Subscribing here registers the ContentObserver immediately, so observing starts as soon
        // as this object is constructed and lasts until unregister().
        disposable =
            // Create a Flowable backed by a ContentObserver on the roster.
            Flowable.<Irrelevant>create(emitter -> {
                // The no-argument Handler binds to the constructing thread's Looper. The
                // constructor must therefore run on a thread that has one.
                ContentObserver observer = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Emit an event for every change.
                        emitter.onNext(Irrelevant.INSTANCE);
                    }
                };

                // Register the observer to listen for changes on the roster.
                contentResolver.registerContentObserver(IMProvider.ROSTER_CONTENT_URI, true, observer);

                // Unregister ContentObserver when the Flowable is disposed.
                emitter.setDisposable(Disposables.fromRunnable(() -> contentResolver.unregisterContentObserver(observer)));
            }, BackpressureStrategy.BUFFER)

            // Queue up events and move all events into a single List<Irrelevant> every 5 seconds.
            .buffer(5, TimeUnit.SECONDS)
            // If we have not received any events during this period, don't pass any notification on.
            .filter(notifications -> notifications.size() > 0)
            // Notify the listener on the main thread.
            .observeOn(AndroidSchedulers.mainThread())
            // Keep the Disposable so that the ContentObserver can be unregistered later.
            .subscribeWith(new DisposableSubscriber<Object>() {
                // Empty handlers: a completed or failed stream ends notifications silently.
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                }

                // Runs on the main thread at most once per 5-second window. For example, 20 roster
                // changes within one window produce a single call.
                @Override
                public void onNext(Object item) {
                    // Call the listener to inform it that presence has changed.
                    PresenceObserver.this.presenceChangeListener.onPresenceUpdated();
                }
            });
    }

    /**
     * Unregister this observer from the content resolver.
     */
    public void unregister() {
        // Disposing runs the Disposable set on the emitter, which unregisters the ContentObserver.
        // Changes still buffered in the current window are not delivered.
        disposable.dispose();
    }
}
