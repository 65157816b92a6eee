package com.cysadex.util.frontend;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.cysadex.log.Logger;

/**
 * This class encompasses the function required to:
 * - retrieve an instance of the native proximity lock, used to prevent triggered events while the sensor is engaged
 * - use this proximity lock to lock/unlock the screen when required
 * - initialise a listener for the proximity sensor events.
 *
 * There are two ways to lock/unlock the screen when the proximity sensor is engaged.
 *
 * Custom-powered proximity lock: CustomProximityInterface instance should be passed in as a parameter to
 * this helper, along with a usingCustomProximityLock flag set to true. The sensor events are handled
 * directly through a sensor listener that registers for proximity events when required, and the responses
 * are handled via the implementation of CustomProximityInterface.respectCustomProximityLock - setting the
 * background screen to translucent is a good example of how this can be achieved.
 *
 * Native proximity lock: used when the custom-powered lock flag is false. A proximity screen-off wake lock
 * is prepared on construction, acquired by acquireProximityLock() and released by releaseProximityLock().
 *
 * The android wake lock permission must be granted to use the native lock.
 */
public class ProximitySensorHelper {

    private static final Logger log = new Logger(ProximitySensorHelper.class);

    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

    private Activity mActivity;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private SensorEventListener mSensorEventListener;
    private boolean mWantSensorEvents;
    private boolean mIsSensorEngaged;
    private PowerManager.WakeLock mProximityWakeLock;
    private boolean mScreenLocked;
    private CustomProximityInterface mInterface;

    private final boolean mUsingCustomProximityLock;

    public ProximitySensorHelper(Activity activity, CustomProximityInterface instance) {
        // Defaults to the native wake lock rather than the custom lock.
        this(activity, instance, false);
    }

    public ProximitySensorHelper(Activity activity, CustomProximityInterface instance, boolean useCustomLock) {
        mActivity = activity;
        mInterface = instance;
        mUsingCustomProximityLock = useCustomLock;
        // Needs mActivity already set, because it gets system services from it.
        initialiseProximityLock();
    }

    public void destroy() {
        log.i("destroy called on ProximityHelper instance");
        // Runs before mActivity is cleared, because releasing the native lock gets PowerManager
        // from it.
        releaseNativeProximityLock();
        removeSensorListener();

        // Explicitly set to null to catch any NPEs if proximity acquire/release functions are called after Activity.destroy()
        mActivity = null;
        mInterface = null;
    }

    private void initialiseProximityLock() {

        log.i("Initialise sensor");
        // Get an instance of the sensor service, and use that to get an instance of the proximity sensor
        mSensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a proximity sensor. registerSensorListener then does nothing and
        // no sensor events arrive.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The native proximity lock is only prepared if we are not using our own custom-powered lock.
        if (!mUsingCustomProximityLock) {
            log.i("Prepare native proximity lock");
            initialiseNativeProximityLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    mActivity.getClass().toString()+":ProximityLock");
        }
    }

    public void acquireProximityLock() {
        log.i("Acquire proximity lock");
        if (mActivity == null) {
            log.w("Already destroyed");
            return;
        }

        // Begin listening for events from the proximity sensor
        registerSensorListener();

        if (!mUsingCustomProximityLock) {
            // If using the native proximity lock, acquire it.
            acquireNativeProximityLock();
            log.i("Acquired native proximity lock");
        }
    }

    public void releaseProximityLock(boolean setLockActive, boolean triggerEvent) {
        log.i("Release proximity lock");
        if (mActivity == null) {
            log.w("Already destroyed");
            return;
        }

        // In all cases, stop listening for events from the proximity sensor.
        removeSensorListener();

        if (mUsingCustomProximityLock) {
            // Only true clears mScreenLocked; false leaves the custom lock state as it was. In
            // native mode both flags are ignored.
            if (setLockActive){
                log.d("Set custom lock state to false");
                mScreenLocked = false;
            }

            if (triggerEvent) {
                // Trigger an event if using the custom-powered lock, such as displaying the screen
                log.d("Execute the custom unlocking callback");
                mInterface.respectCustomProximityLock(false);
            }

        }
        else {
            // If just using the native screen-off proximity lock, release it
            releaseNativeProximityLock();
        }
    }

    public void releaseProximityLock(){
        releaseProximityLock(true, true);
    }

    private void initialiseNativeProximityLock(int flag, String tag) {
        log.i("Initialise native proximity lock with tag: ", tag);
        mProximityWakeLock = ((PowerManager)mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(flag, tag);
    }

    private void acquireNativeProximityLock() {
        // The isHeld checks keep repeated acquire or release calls from unbalancing the wake lock
        // count.
        if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
            log.i("Acquire native proximity lock");
            mProximityWakeLock.acquire();
        }
    }

    private void releaseNativeProximityLock() {
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            log.i("Releasing proximity wake lock");

            mProximityWakeLock.release();

            // Briefly take a full wake lock that wakes the device and keeps the screen on after
            // release, so the screen comes back on once the proximity lock is dropped.
            PowerManager pm = (PowerManager)mActivity.getSystemService(Activity.POWER_SERVICE);
            PowerManager.WakeLock tempWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    mActivity.getClass().toString() + ":ProxWakeUp");
            // The 10 ms timeout lets this lock release itself; ON_AFTER_RELEASE then keeps the
            // screen on a little longer.
            tempWakeLock.acquire(10L);
        }
    }

    private void setCustomProximityLockState(boolean trigger) {
        log.i("setCustomProximityLockState: ", trigger);
        // Set before the callback, so isCustomProximityLockActive already returns the new state
        // inside it.
        mScreenLocked = trigger;
        // Callback to notify the state change (to allow, for example, the transparent background)
        mInterface.respectCustomProximityLock(trigger);
    }

    public boolean isCustomProximityLockActive() {
        return mScreenLocked;
    }

    public boolean usingCustomProximityLock(){
        return mUsingCustomProximityLock;
    }

    private void registerSensorListener(){
        // The listener null check prevents a second registration while one is active.
        if (mProximitySensor != null && mSensorEventListener == null) {
            mWantSensorEvents = true;

            mSensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {

                    // Drops events still delivered after removeSensorListener cleared this flag.
                    if(!mWantSensorEvents)
                        return;

                    log.i("Proximity ", event.values[0], " max range ", mProximitySensor.getMaximumRange());
                    log.i("Proximity ", event);
                    // According to the sensor reference, most sensors will produce a value
                    // that is within maximum and minimum range, and it specifically states that
                    // the proximity sensor tends to return only two values
                    // - near or far of maximum range.
                    mIsSensorEngaged = event.values[0] < mProximitySensor.getMaximumRange();

                    // If using custom-powered lock, manage the state manually
                    if(usingCustomProximityLock()) {
                        // Engaged means any reading below the maximum range. With a 5 cm maximum,
                        // 0 is engaged and 5 is not.
                        setCustomProximityLockState(mIsSensorEngaged);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    log.d("Accuracy changed ", accuracy);
                }
            };

            // Register the sensor listener at the UI delay rate.
            boolean result = mSensorManager.registerListener(mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
            log.i("Listener registered OK ", result);
        }
    }

    private void removeSensorListener() {
        if (mSensorEventListener != null) {
            log.i("Unregistering listener to trigger proximity lock");
            mWantSensorEvents = false;
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorEventListener = null;
        }
    }

    public boolean isSensorEngaged() {
        // Keeps the last reading after the listener is removed, and is false until the first
        // event.
        return mIsSensorEngaged;
    }
}
