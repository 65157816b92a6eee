package com.cysadex.im;

import android.content.Context;

import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.ResourceVariants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

/**
 * Defines the possible results from connecting and logging in to the chat service.
 */
public enum ChatConnectionResult {

  /**
   * The chat service has been successfully connected and logged in.
   */
  SUCCESS,

  /**
   * The credentials that were entered are not valid.
   */
  ERROR_BAD_CREDENTIALS(
      R.string.im_invalid_credentials_login,
      R.string.im_invalid_credentials,
      "Bad config"),

  /**
   * The IM server could not be contacted.
   */
  ERROR_UNABLE_TO_CONTACT_SERVER(
      R.string.im_unknown_host_login,
      R.string.im_unable_to_contact_server,
      "Server",
      true),

  /**
   * There is no network connection.
   */
  ERROR_NO_NETWORK(
      R.string.im_no_network_connection_login,
      R.string.ERROR_NETWORK_ERROR,
      "No network"),

  /**
   * The login callback decodes results by ordinal, so reordering constants changes what a code
   * means. New ones belong at the end. These entries have no message resources, so both ids are
   * -1.
   */
  ERROR_NO_SERVICE(
      "Unknown",
      true),

  ERROR_NO_GROUP_CHAT(
      "Unknown",
      true),

  ERROR_FILE_TRANSFER(
      "Unknown",
      false);

  private final String mAnalytic;
  private final boolean mIncludeNetworkInfo;

  private final int mLoginErrorResId;

  /** A detailed error message, used when we are already logged in  */
  private final int mLoggedInErrorResId;

  /**
   * Used by SUCCESS: no messages (-1 ids), a null analytic and no network info.
   */
  ChatConnectionResult() {
    this(-1, -1, null, false);
  }

  ChatConnectionResult(String string, boolean includeNetworkInfo) {
    this(-1, -1, string, includeNetworkInfo);
  }

  ChatConnectionResult(int loginErrorResId, int loggedInErrorResId, String analytic) {
    this(loginErrorResId, loggedInErrorResId, analytic, false);
  }

  ChatConnectionResult(int loginErrorResId,
                       int loggedInErrorResId,
                       String analytic,
                       boolean includeNetworkInfo) {
    mLoginErrorResId = loginErrorResId;
    mLoggedInErrorResId = loggedInErrorResId;
    mAnalytic = analytic;
    mIncludeNetworkInfo = includeNetworkInfo;
  }

  /**
   * Finds resource id for login error message.
   */
  public int getLoginErrorResId() {
    // Entries built without message ids pass -1 here.
    return ResourceVariants.get(mLoginErrorResId);
  }

  /**
   * Finds resource id for logged in error message.
   */
  public int getLoggedInErrorResId() {
    return ResourceVariants.get(mLoggedInErrorResId);
  }

  /**
   * Indicates whether the result explains that the login was successful
   */
  public boolean isSuccess() {
    return (this == ChatConnectionResult.SUCCESS);
  }

  public AnalyticsParams toAnalytic(Context context) {
    // Sized for 4 entries, plus 1 when network info is included.
    AnalyticsParams params = new AnalyticsParams(4 + (mIncludeNetworkInfo ? 1 : 0));
    // Null for SUCCESS.
    params.put("err", mAnalytic);
    if (mIncludeNetworkInfo) {
      params.add("nwi", AnalyticsUtils.getNetworkParams(context));
    }
    return params;
  }

}
