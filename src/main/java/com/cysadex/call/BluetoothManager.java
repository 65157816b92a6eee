/*
 * Sends call audio to a Bluetooth headset by starting and stopping the SCO link through
 * AudioManager, and listens for Bluetooth and SCO broadcasts to learn whether the link really came
 * up. beginAudioControl records whether SCO was already on and registers this object as a
 * receiver. setEnabled asks for the link or drops it. onReceive combines the two reported link
 * states and tells AudioRouteManager which route to confirm or request. endAudioControl turns SCO
 * off only when it was off at the start, and receiver registration is guarded by one lock and flag
 * so repeated register or unregister calls do nothing after the first.
 */
package com.cysadex.call;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.cysadex.common.Utils;
import com.cysadex.log.Logger;

/**
 * Controls whether call audio is sent over Bluetooth.
 */
public class BluetoothManager extends BroadcastReceiver {
  private static final Logger log = new Logger(BluetoothManager.class);
  private final AudioManager audioManager;
  private final AudioRouteManager audioRouteManager;
  private final BluetoothAdapter bluetoothAdapter;
	private enum CurrentState {
	  CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
	}
	/**
	 * Overall link state as this class sees it; setEnabled and onReceive move it, and onReceive
	 * uses it to tell a live link that dropped (any state but DISCONNECTED) from one already
	 * ended.
	 */
	private CurrentState currentState;
	/**
	 * State reported by the SCO audio broadcasts, kept apart from the headset state because
	 * onReceive treats either one reporting CONNECTED as a live link.
	 */
	private CurrentState currentAudioManagerState;
	/**
	 * State reported by the headset audio broadcast; it is combined with the SCO state in
	 * onReceive.
	 */
	private CurrentState currentBluetoothHeadsetState;
	private final Object recRegLock = new Object();
	/**
	 * Guarded by recRegLock; true while this receiver is registered with context, so it is
	 * registered at most once between unregisters.
	 */
	private boolean receiversRegistered;
	/**
	 * SCO state seen at beginAudioControl, so endAudioControl leaves SCO running if it was already
	 * on before audio control began.
	 */
	private boolean scoWasEnabled;
	private final Context context;
	
	public BluetoothManager(Context c, AudioRouteManager audioRouteManager) {
	  context = c;
	  audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.audioRouteManager = audioRouteManager;
    // Null on devices without Bluetooth; isAvailable checks for this before the other methods
    // touch the adapter or SCO.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

    /**
     * @return true if the device has Bluetooth hardware and it is enabled
     */
    public boolean isAvailable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Start controlling audio
     */
	public void beginAudioControl() {
	  // Without usable Bluetooth nothing is reset or registered, and the state fields stay as they
	  // were.
	  if (isAvailable()) {
  		currentState = CurrentState.DISCONNECTED;
  		currentAudioManagerState = CurrentState.DISCONNECTED;
  		currentBluetoothHeadsetState = CurrentState.DISCONNECTED;
  		scoWasEnabled = audioManager.isBluetoothScoOn();
  		registerReceivers();
	  }
	}

    /**
     *
     * Enable or disable the Bluetooth audio channel.
     *
	 * @param enabled should we enable bluetooth
     */
	public void setEnabled(boolean enabled) {
        if (isAvailable()) {
            if (enabled) {
                log.i("Connecting to bluetooth in state: ", currentState);

                // We *think* we're connecting to Bluetooth here, as we cannot
                // guarantee this yet.
                currentState = CurrentState.CONNECTING;
                // Both reported states start at CONNECTING so that onReceive keeps the existing
                // route until one of the broadcasts reports the real outcome.
                currentAudioManagerState = CurrentState.CONNECTING;
                currentBluetoothHeadsetState = CurrentState.CONNECTING;

                // Register receivers and start SCO
                registerReceivers();
                try {
                    audioManager.startBluetoothSco();
                } catch (NullPointerException e) {
                    // Known to be thrown when there is no Bluetooth device
                    log.e("Handle known exception, assume no Bluetooth device");
                }
                // Runs even after the caught exception, so the routing flag is set whatever
                // startBluetoothSco did.
                audioManager.setBluetoothScoOn(true);
            } else {
                log.i("Disconnect bluetooth in state: ", currentState);

                currentState = CurrentState.DISCONNECTED;
                currentAudioManagerState = CurrentState.DISCONNECTED;
                currentBluetoothHeadsetState = CurrentState.DISCONNECTED;

                // Receivers are removed before SCO is stopped, so the resulting disconnect
                // broadcasts are not handled here and request no further route.
                unregisterReceivers();
	        	audioManager.setBluetoothScoOn(false);
	        	audioManager.stopBluetoothSco();
	        }
	    }
	}

	public boolean isEnabled() {
	  // Reads the AudioManager SCO flag, not currentState, so it returns true while a connect is
	  // still pending after setEnabled(true).
	  return isAvailable() && audioManager.isBluetoothScoOn();
	}

	public void endAudioControl() {
    // Example: if SCO was on at beginAudioControl, scoWasEnabled is true, SCO is left running and
    // only the receivers are removed.
    if (!scoWasEnabled) {
      log.i("Turn off SCO mode");
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
    }

    unregisterReceivers();
	}

	/**
	 * Only removes the receivers; unlike endAudioControl it leaves SCO as it is.
	 */
	public void onDestroy() {
	  unregisterReceivers();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Read before anything changes below; it is the fallback route when Bluetooth is not
		// connected, or is no longer connected.
		AudioRouteManager.AudioRoute audioRoute = audioRouteManager.getAudioRoute();
		
		log.d("Bluetooth Intent: ", Utils.describeIntent(intent));
		
		// Each of the three audio-state actions updates one of the two reported states, and the
		// two are then combined; the legacy SCO_AUDIO_STATE_CHANGED action is matched by its
		// string.
		if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) || 
		  action.equals("android.media.SCO_AUDIO_STATE_CHANGED") ||
		  action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {

		  if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) || 
	      action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
	      // A missing extra (-1) or any value other than CONNECTED or CONNECTING is counted as
	      // DISCONNECTING.
	      int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
	      String previousStateString = "";
	      
	      if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
	        // Only the UPDATED action carries a previous state, so the legacy action is logged
	        // without one.
	        int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
	        previousStateString = " from " + previousState;
	      }

        log.i(action, previousStateString, " to ", newState, " sco on? ", audioManager.isBluetoothScoOn());

        if (newState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
          currentAudioManagerState = CurrentState.CONNECTED;  
        } else if (newState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
          currentAudioManagerState = CurrentState.CONNECTING;
        } else {
          currentAudioManagerState = CurrentState.DISCONNECTING;
        }
      } else {
        int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
        if (newState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
          currentBluetoothHeadsetState = CurrentState.CONNECTED;
        } else if (newState == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
          currentBluetoothHeadsetState = CurrentState.CONNECTING;
        } else {
          currentBluetoothHeadsetState = CurrentState.DISCONNECTING;
        }
      }
      
		  // Either source reporting CONNECTED wins; for example, headset CONNECTED with SCO still
		  // CONNECTING goes straight to the Bluetooth branch.
		  if (currentBluetoothHeadsetState != CurrentState.CONNECTED && currentAudioManagerState != CurrentState.CONNECTED) {
			  if (currentBluetoothHeadsetState == CurrentState.CONNECTING || currentAudioManagerState == CurrentState.CONNECTING) {
			    // Still connecting: keep the previous non-Bluetooth route for now
	          log.i("Possibly still connecting to bluetooth; current states: ", currentAudioManagerState, " ",
	              currentBluetoothHeadsetState, " ", currentState, " and previous route: ", audioRoute);

	          // A null route or the Bluetooth route cannot serve as the fallback, so EARPIECE is
	          // confirmed instead.
	          if (audioRoute != null && audioRoute != AudioRouteManager.AudioRoute.BLUETOOTH) {
	            audioRouteManager.confirmAudioRoute(audioRoute);
	          } else {
              audioRouteManager.confirmAudioRoute(AudioRouteManager.AudioRoute.EARPIECE);
	          }
			  } else {
	        // Example: after setEnabled(false) currentState is DISCONNECTED, so a later drop
	        // broadcast requests no route; after a live link it moves to DISCONNECTING and
	        // requests the fallback route.
	        if (currentState != CurrentState.DISCONNECTED) {
	          log.i("Disconnecting from bluetooth - was ", currentState);
	          currentState = CurrentState.DISCONNECTING;
	          if (audioRoute != null && audioRoute != AudioRouteManager.AudioRoute.BLUETOOTH) {
	            audioRouteManager.requestAudioRoute(audioRoute);
	          } else {
              audioRouteManager.requestAudioRoute(AudioRouteManager.AudioRoute.EARPIECE);
	          }
	        }
			  }
      } else {
        // Either the bluetooth headset or the audio manager state confirms connection
        log.i("Connected to Bluetooth from state ", currentState);
        audioRouteManager.confirmAudioRoute(AudioRouteManager.AudioRoute.BLUETOOTH);
        // The SCO routing flag is set again on each confirmed connection.
        audioManager.setBluetoothScoOn(true);
        currentState = CurrentState.CONNECTED;
      }
    } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) || action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
      // A headset or A2DP device reaching STATE_CONNECTED only asks AudioRouteManager for the
      // Bluetooth route; this method does not start SCO itself.
      int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
      int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
      log.i("Bluetooth changed: ", action, " from ", previousState, " to ", newState, " in state ", currentState, " sco on? ", audioManager.isBluetoothScoOn());
      // Attempt to connect if bluetooth is connected and we are not already
      // connected.
      if (newState == BluetoothProfile.STATE_CONNECTED && currentState != CurrentState.CONNECTED) {
        audioRouteManager.requestAudioRoute(AudioRouteManager.AudioRoute.BLUETOOTH);
      }
    }
  }

    /**
     * Logs the status of all bluetooth hardware on the device
     */
  public void logHardware() {
    // Constructed only for its effect; the diagnostics object is not kept.
    new BluetoothAdapterDiags(context, log);
  }

    /**
     * @return A filter for any Intents telling us about bluetooth
     */
  private IntentFilter getBluetoothFilter() {
    // Adapter, A2DP, headset and SCO actions share one filter; onReceive acts on the audio and
    // connection state actions and only logs the others.
    IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    filter.addAction("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED");
    filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
    filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
    filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
    
    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

    return filter;
  }

    /**
     * Register broadcast receivers if they haven't already been registers.
     */
  private void registerReceivers() {
    synchronized (recRegLock) {
      if (!receiversRegistered) {
        // The legacy SCO action gets its own filter, and both registrations target this object, so
        // the single unregisterReceiver call removes both.
        context.registerReceiver(this, new IntentFilter("android.media.SCO_AUDIO_STATE_CHANGED"));
        context.registerReceiver(this, getBluetoothFilter());
        receiversRegistered = true;
      }
    }
  }

    /**
     * Unregister the receivers if they have been registered.
     */
  private void unregisterReceivers() {
    synchronized (recRegLock) {
      if (receiversRegistered) {
        context.unregisterReceiver(this);
        receiversRegistered = false;
      }
    }
  }
}
