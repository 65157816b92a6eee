package com.cysadex.call;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

/**
 * Enumeration of events that we might want to show a toast for, during a call.
 * 
 * Constructor arguments: showToast, isPersistent, willSwitchingHelp,
 * withGraceTime, toast text resource id, optional toast text resource id
 * after a switch, and toast icon resource id.
 */
public enum CallEvent {
  /**
   * Six-argument constants use the same text before and after a switch. Seven-argument constants
   * add a separate text for after a switch.
   */
  CHANGED_WIFI_ACCESS_POINT(true, false, false, false, R.string.call_event_toast_changed_wifi_access_points, R.drawable.qoe_switchaps_small),
  MOVED_NETWORKS(true, false, false, false, R.string.call_event_toast_moved_networks, R.drawable.qoe_switchnetworks_small),
  LOST_WIFI_CONNECTION(true, true, false, false, R.string.call_event_toast_lost_network_wifi, R.drawable.qoe_lostwifi_small),
  LOST_3G_CONNECTION(true, true, false, false, R.string.call_event_toast_lost_network_3g, R.drawable.qoe_lostdata_small),
  NO_PACKETS_RECEIVED_LONG_TERM(false, false, false, false, -1, -1), // No toast is shown for this event.
  NO_PACKETS_RECEIVED_SHORT_TERM(true, false, true, true, R.string.call_event_toast_poor_network_quality, R.drawable.qoe_noaudio_small),
  POOR_QUALITY_ON_WIFI(true, true, true, true, R.string.call_event_toast_poor_network_quality, R.string.call_event_toast_poor_network_quality_switch, R.drawable.qoe_packetloss_small),
  POOR_QUALITY_ON_3G(true, true, true, true, R.string.call_event_toast_poor_network_quality, R.string.call_event_toast_poor_network_quality_switch, R.drawable.qoe_packetloss_small),
  POOR_QUALITY_ON_WIFI_REMOTE(true, true, true, true, R.string.call_event_toast_poor_network_quality_remote, R.string.call_event_toast_poor_network_quality_remote_switch, R.drawable.qoe_packetloss_uplink_small),
  POOR_QUALITY_ON_3G_REMOTE(true, true, true, true, R.string.call_event_toast_poor_network_quality_remote, R.string.call_event_toast_poor_network_quality_remote_switch, R.drawable.qoe_packetloss_uplink_small),
  EXTRA_REMOTE_IDENTITY_CHANGE(false, false, false, false, 0, 0), // No toast is shown for this event.
  /**
   * Has a grace time even though willSwitchingHelp is false.
   */
  CPU_BOUND(true, false, false, true, R.string.call_event_toast_cpu_bound, R.drawable.qoe_cpubound_small);

  /*
   * Grace time given to call events constructed with a grace time.
   */
  private static final int CALL_EVENT_GRACE_TIME_IN_MILLIS = 10000;
  
  // Values provided at constructor time
  private final boolean showToast;
  private final boolean isPersistent;
  private final boolean willSwitchingHelp;
  /**
   * 10000 ms when constructed with withGraceTime, otherwise 0.
   */
  private final int graceTimeInMillis;
  private final int toastTextResId;
  private final int toastIconResId;

  // Value provided after a call to a secondary constructor
  private int toastTextResIdSwitch = -1;

  /**
   * Each constant is built once. toastTextResIdSwitch stays -1 unless the seven-argument
   * constructor sets it, so -1 means there is no separate switch text.
   */
  CallEvent(boolean showToast, boolean isPersistent, boolean willSwitchingHelp, boolean withGraceTime, int toastTextResId, int toastIconResId) {
    this.showToast = showToast;
    this.isPersistent = isPersistent;
    this.willSwitchingHelp = willSwitchingHelp;
    this.graceTimeInMillis = withGraceTime ? CALL_EVENT_GRACE_TIME_IN_MILLIS : 0;
    this.toastTextResId = toastTextResId;
    this.toastIconResId = toastIconResId;
  }
  
  // Secondary constructor that is passed the resource id
  // for subsequent toast messages (i.e. those coming after
  // a switch has been attempted)
  CallEvent(boolean showToast, boolean isPersistent, boolean willSwitchingHelp, boolean withGraceTime, int toastTextResId, int toastTextResIdSwitch, int toastIconResId) {
    this(showToast, isPersistent, willSwitchingHelp, withGraceTime, toastTextResId, toastIconResId);
    // Set after delegating, since this(...) must be the first statement.
    this.toastTextResIdSwitch = toastTextResIdSwitch;  }

  public boolean showToast() {
    return showToast;
  }

  public boolean isPersistent() {
    return isPersistent;
  }

  public boolean willSwitchingHelp() {
    return willSwitchingHelp;
  }

  public int getGraceTimeInMillis() {
    return graceTimeInMillis;
  }

  public int getToastTextResId() {
    return toastTextResId;
  }

  public int getToastTextResIdSwitch() {
    // For example, CHANGED_WIFI_ACCESS_POINT returns its only text id, and
    // EXTRA_REMOTE_IDENTITY_CHANGE returns 0. A switch id of -1 cannot be told apart from unset.
    if (toastTextResIdSwitch == -1) {
      // If the resource id hasn't been set for the switch
      // text, just use the initial resource id instead.
      return toastTextResId;
    }
    return toastTextResIdSwitch;
  }

  public int getToastIconResId() {
    return toastIconResId;
  }

}
