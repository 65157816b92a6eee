/*
 * Keeps SIP provisioning state for the app in two places. A serialized PPSData object is cached in
 * memory and mirrored to a private file, and account fields plus a register flag live in a private
 * SharedPreferences file. Reads of PPSData go through getPPSData, which loads the file lazily when
 * the cache is null. setPPSData and clear change both copies under ppsDataLock, then call
 * IMHelper.resetIMEnabled outside the lock. The capability checks read the cached object and
 * return fixed answers when it is null.
 */
package com.cysadex.pps;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.common.Constants;
import com.cysadex.common.PasswordStore;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PPSData;
import com.cysadex.settings.frontend.VoWiFiHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.koin.java.KoinJavaComponent;

public class SipStore {
    private static final Logger log = new Logger(SipStore.class);
    private static final String PPS_NAME = "SipStorePPS";
    private static final String PREF_NAME = "SipStore";

    private static final String KEY_URI = "uri";
    private static final String KEY_CP_USERNAME = "cp_username";
    private static final String KEY_CP_AUTH_USERNAME = "cp_auth_username";
    private static final String KEY_REGISTER = "register";

    private final Context context;
    private final SharedPreferences preferences;
    private PPSData ppsData;
    private final Object ppsDataLock = new Object();

    /**
     * Calling getPPSData here loads any saved PPSData, so the checks that read the field directly
     * see it from the start.
     */
    public SipStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        getPPSData();
    }

    public void setPPSData(PPSData ppsData) {
        synchronized(ppsDataLock) {
            log.i("Storing PPSData ", ppsData == null ? "null" : "not null");
            // The cache is set before the write, so if the write fails the in-memory value stays
            // in use while the file keeps the old one. A null argument is written as a serialized
            // null, which later reads back as no data.
            this.ppsData = ppsData;
            try (
                    FileOutputStream fos = context.openFileOutput(PPS_NAME, Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
            ) {
                oos.writeObject(ppsData);
            } catch (IOException e) {
                log.exception("Failed to write PPS data", e);
            }
        }

        IMHelper.resetIMEnabled();
    }

    /**
     * File.lastModified returns 0 when the file does not exist, so 0 means no PPSData is stored,
     * for example after clear.
     */
    public long getLastPPSUpdateTime() {
        return context.getFileStreamPath(PPS_NAME).lastModified();
    }

    public PPSData getPPSData() {
        synchronized(ppsDataLock) {
            if (ppsData == null) {
                readPPSDataFromFile();
            }
            return ppsData;
        }
    }

    /**
     * The caller must hold ppsDataLock, as getPPSData does. On any failure ppsData stays null, so
     * the next getPPSData call tries the file again. InvalidClassException means the stored
     * object's class no longer matches PPSData, and such data is dropped quietly.
     */
    private void readPPSDataFromFile() {
        try (
                FileInputStream fis = context.openFileInput(PPS_NAME);
                ObjectInputStream ois = new ObjectInputStream(fis)
        ) {
            ppsData = (PPSData) ois.readObject();
        } catch (FileNotFoundException e) {
            log.i("PPS data file does not exist yet");
        } catch (InvalidClassException e) {
            log.i("Ignoring old format PPS data");
        } catch (IOException | ClassNotFoundException e) {
            log.exception("Failed to read PPS data", e);
        }
    }

    public synchronized boolean isCellVoipAllowed() {
        synchronized(ppsDataLock) {
            boolean allow = false;
            // This reads the field, not getPPSData, so it relies on the load done in the
            // constructor. For example, userCanSetAllowCellVoip false with allowCellVoip true
            // gives true. When the user may set the value, the stored PPS flag is ignored and the
            // Constants setting, with true passed as fallback, decides.
            if (ppsData == null) {
                log.i("no pps data so don't allow cell voip");
            } else if (!ppsData.userCanSetAllowCellVoip) {
                allow = ppsData.allowCellVoip;
                log.i("user can't set allow cell voip - stored value is ", allow);
            } else {
                allow = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserStored3GCalls", true);
                log.i("allow cell voip prefs value is ", allow);
            }

            return allow;
        }
    }

    public synchronized boolean isVideoAllowed() {
        synchronized(ppsDataLock) {
            if (ppsData == null) {
                return false;
            } else {
                String[] supportedVideoCodecs;
                NetworkRepository networkRepository = KoinJavaComponent.get(NetworkRepository.class);
                // Wi-Fi selects wifiCodecs and any other network selects cellCodecs; video is
                // allowed only if that list holds "h264_unified".
                if (networkRepository.isNetworkWiFi()) {
                    supportedVideoCodecs = ppsData.wifiCodecs;
                } else {
                    supportedVideoCodecs = ppsData.cellCodecs;
                }

                for (String codec : supportedVideoCodecs) {
                    if (codec.equals("h264_unified")) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    public synchronized boolean isMetaQREnabled() {
        synchronized(ppsDataLock) {
            // With no PPSData this returns true, unlike the cell VoIP and video checks, which
            // return false.
            return (ppsData != null) ? ppsData.metaQREnabled : true;
        }
    }

    public void setCPCredentials(String uri, String cp_username, String cp_password, String cp_auth_username) {
        // A null argument leaves the stored value unchanged rather than erasing it. The password
        // goes to PasswordStore, not to these preferences.
        SharedPreferences.Editor editor = preferences.edit();
        if (uri != null) {
            editor.putString(KEY_URI, uri);
        }
        if (cp_username != null) {
            editor.putString(KEY_CP_USERNAME, cp_username);
        }
        if (cp_auth_username != null) {
            editor.putString(KEY_CP_AUTH_USERNAME, cp_auth_username);
        }
        if (cp_password != null) {
            PasswordStore.storeCommPortalPassword(cp_password);
        }
        editor.apply();
    }

    public String getURI() {
        return preferences.getString(KEY_URI, null);
    }

    public String getCPUsername() {
        return preferences.getString(KEY_CP_USERNAME, null);
    }

    public String getCPAuthUsername() {
        return preferences.getString(KEY_CP_AUTH_USERNAME, null);
    }

    public String getCPPassword() {
        return PasswordStore.retrieveCommPortalPassword();
    }

    public void setRegister(boolean register) {
        preferences.edit().putBoolean(KEY_REGISTER, register).apply();
    }

    public boolean shouldRegister() {
        // VoWiFi must be enabled and the stored flag must be set; the flag defaults to false until
        // setRegister(true).
        return VoWiFiHelper.isVoWiFiEnabled() && preferences.getBoolean(KEY_REGISTER, false);
    }

    public String getDomain() {
        PPSData pps = getPPSData();
        return (pps == null) ? null : pps.domain;
    }

    /**
     * The file delete and the cache reset happen together under the lock, so getPPSData cannot
     * reload the old file in between. The preference clear removes the URI, usernames and register
     * flag, but the PasswordStore password is not touched.
     */
    public void clear() {
        synchronized(ppsDataLock) {
            log.i("Clearing PPS data");
            context.deleteFile(PPS_NAME);
            ppsData = null;
        }

        IMHelper.resetIMEnabled();
        preferences.edit().clear().apply();
    }
}
