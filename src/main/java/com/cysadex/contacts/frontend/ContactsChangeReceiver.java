/*
 * Turns each local contacts-changed broadcast into an item on a subject and batches those items
 * over a timed window, so the listener is told at most once per window, on the main thread. The
 * constructor builds the pipeline, onReceive feeds it, and unregister completes it before removing
 * the receiver.
 */
package com.cysadex.contacts.frontend;

import android.content.Context;
import android.content.Intent;

import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.frontend.Irrelevant;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.log.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class ContactsChangeReceiver extends MaxLocalBroadcastReceiver
{
  public ContactsChangeReceiver(ContactsChangeListener aContactsChangeListener)
  {
    // Uses a five-second batching window by default.
    this(aContactsChangeListener, 5);
  }

  public ContactsChangeReceiver(ContactsChangeListener aContactsChangeListener, long bufferTimeSeconds)
  {
    super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CONTACTS_CHANGED");

    log.d("constructor");
    contactsChangeListener = aContactsChangeListener;
    subject = PublishSubject.create();

    // Example with the 5-second default: three broadcasts inside one window become one list of
    // three items and one onContactsUpdated call, while a quiet window yields an empty list that
    // the filter drops.
    subject.buffer(bufferTimeSeconds, TimeUnit.SECONDS)
        .filter(list -> list.size() > 0)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableObserver<Object>()
        {
          @Override
          public void onNext(Object o)
          {
            if (contactsChangeListener != null)
            {
              log.i("Update contacts sent");
              contactsChangeListener.onContactsUpdated();
            }

          }

          @Override
          public void onError(Throwable e)
          {
            e.printStackTrace();
          }

          @Override
          public void onComplete()
          {

          }
        });
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    log.i("Contacts changed broadcast received");
    // Only the arrival of an item matters; its value is never read downstream.
    subject.onNext(Irrelevant.INSTANCE);
  }

  @Override
  public void unregister()
  {
    // Completing the subject first ends the timed buffer pipeline, and then the receiver is
    // detached.
    subject.onComplete();
    super.unregister();
  }

  final PublishSubject<Object> subject;

  private final ContactsChangeListener contactsChangeListener;
  private static final Logger log = new Logger(ContactsChangeReceiver.class);
}
