package com.cysadex.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's ResultReceiver: as on Android, a receiver made with a Handler gets its result on
 * that Handler's thread (Robolectric's own shadow delivers it at once on the sender's thread).
 */
@Implements(ResultReceiver.class)
public class DeviceResultReceiver extends ShadowResultReceiver {
    @RealObject
    private ResultReceiver real;

    @Implementation
    @Override
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(real, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
