/*
 * Finds the device's location and describes its access network as a header-style string.
 * getGoogleApiClient lazily builds one shared Play services client. getLocation prefers that
 * client's fused last location and otherwise picks the youngest last-known fix across all
 * LocationManager providers. getAddress reverse-geocodes that fix, and getAccessNetworkInfo uses
 * the address country for Wi-Fi or delegates to getCellularNetworkInfo, which formats the first
 * usable cell identity and falls back to the older CellLocation API. Each public method returns
 * null when nothing usable is found.
 */
package com.cysadex.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

public class LocationUtils {

    private static final Logger log = new Logger(LocationUtils.class);

    /**
     * Shared across calls and guarded by the class lock in getGoogleApiClient. It stays null while
     * Play services are unavailable, so each call repeats the availability check.
     */
    private static GoogleApiClient sGoogleApiClient = null;

    private LocationUtils() { }

    /**
     * Builds and connects the client at most once per process, and only after a successful
     * availability check. Later calls return the same instance whether or not it has connected
     * yet.
     */
    public static synchronized GoogleApiClient getGoogleApiClient(Context context) {
        if (sGoogleApiClient == null) {
            // If the availability check throws, this initial value remains; since it is not
            // SUCCESS, the client is left unbuilt.
            int status = 10;
            try {
                status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            } catch (IllegalStateException ise) {
                log.exception("Failed to detect Play Services", ise);
            }
            boolean available = (status == ConnectionResult.SUCCESS);
            if (available) {
                log.i("Using Google Play services for location");
                sGoogleApiClient = (new GoogleApiClient.Builder(context))
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            log.i("Location client connected");
                        }
                        @Override
                        public void onConnectionSuspended(int i) {
                            log.i("Location client suspended");
                        }})
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            log.i("Location client failed - ", connectionResult);
                        }})
                    .build();
                if(sGoogleApiClient != null) {
                    // connect() returns before the connection is established, so a getLocation
                    // call right after creation finds the client unconnected and uses the
                    // LocationManager fallback.
                    sGoogleApiClient.connect();
                }
            } else {
                log.i("Play services gave error ", status);
            }
        }
        return sGoogleApiClient;
    }

    /**
     * Get the most recent known location of the device.
     */
    public static AgedLocation getLocation(Context context) {
        // Only used in the fallback branch below.
        LocationManager locManager =
            (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        AgedLocation bestLocation = null;

        GoogleApiClient apiClient = getGoogleApiClient(context);

        if (apiClient != null) {
            // A built but unconnected client is skipped rather than waited on; bestLocation stays
            // null and the fallback runs.
            if (apiClient.isConnected()) {
                // Use the fused location provider
                try {
                    // sGoogleApiClient is the same instance as apiClient here, because
                    // getGoogleApiClient returned it. getLastLocation can give null when no fix is
                    // cached, which also leads to the fallback.
                    Location loc = LocationServices.FusedLocationApi.getLastLocation(sGoogleApiClient);
                    if (loc != null) {
                        bestLocation = new AgedLocation(loc);
                    }
                } catch (IllegalStateException ise) {
                    log.i("Failed to get location from Play Services");
                }
            } else {
                log.w("Not yet connected to Play Services");
            }
        }

        // Also reached when Play services are present but unconnected, or when they have no cached
        // location, not only when they are unavailable.
        if (bestLocation == null) {
            log.i("Using fallback, since Google Play Services unavailable");
           // Use one of the legacy location providers.
            List<String> providers = locManager.getAllProviders();
            log.i("Found ", providers.size()," providers : ", Arrays.toString(providers.toArray()));
            // Every provider is queried, whether or not it is enabled. A provider that throws
            // SecurityException is skipped, and the others still count.
            for (String provider : providers) {
                try {
                    Location rawLocation = locManager.getLastKnownLocation(provider);
                    if (rawLocation != null) {
                        AgedLocation currentLocation = new AgedLocation(rawLocation);
                        log.i(provider, "(", rawLocation.getLatitude(), ",", rawLocation.getLongitude(),
                              ")/", rawLocation.getAccuracy(), " at ",
                              new Date(rawLocation.getTime()), " aged ", currentLocation.getAge());
                        // Keeps the youngest fix by whole-second age from AgedLocation. For
                        // example, gps aged 120 s and network aged 30 s gives network. Because the
                        // test is strict, the provider listed first wins on equal ages. Accuracy
                        // is not considered.
                        if ((bestLocation == null)
                            || (currentLocation.getAge() < bestLocation.getAge())) {
                            bestLocation = currentLocation;
                        }
                    }
                } catch (SecurityException e) {
                    log.w("Insufficient privilege to use provider ", provider);
                }
            }
        }
        return bestLocation;
    }

    /**
     * Work out the best address based on the device's current (known) location
     */
    public static Address getAddress(Context context) {
        Address addr = null;
        // Reuses getLocation, so this call can trigger Play services setup and a full provider
        // scan.
        AgedLocation agedLocation = LocationUtils.getLocation(context);
        if (agedLocation != null) {
            Location location = agedLocation.getLocation();
            Geocoder geocoder = new Geocoder(context);
            try {
                // Asks for at most one result. The geocoder call blocks the calling thread, and
                // any exception it throws is logged and yields a null address.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                                                                   location.getLongitude(),
                                                                   1);
                if (!addresses.isEmpty()) {
                    addr = addresses.get(0);
                }
            } catch (Exception e) {
                log.exception("Failed to determine location", e);
            }
        }
        return addr;
    }

    /**
     * Returns null when not connected, and otherwise a Wi-Fi or cellular description. For Wi-Fi,
     * BSSID 00:11:22:33:44:55 with an address country of US gives
     * "IEEE-802.11;i-wlan-node-id=001122334455;country=US".
     */
    public static String getAccessNetworkInfo(Context context) {

        NetworkRepository networkRepository = KoinJavaComponent.get(NetworkRepository.class);

        String accessNetworkInfo = null;

        if (networkRepository.isConnected()) {
            if (networkRepository.isNetworkWiFi()) {
                WifiInfo wInfo = KoinJavaComponent.get(NetworkRepository.class).getWifiConnectionInfo();
                // The geocoded address country takes priority. The network country ISO is used
                // only when there is no address or the address lacks a country code.
                Address address = getAddress(context);
                String countryCode;
                if (address != null && address.getCountryCode() != null) {
                    countryCode = address.getCountryCode();
                } else {
                    TelephonyManager tm = (TelephonyManager) context
                            .getApplicationContext().getSystemService(
                                    Context.TELEPHONY_SERVICE);
                    countryCode = tm.getNetworkCountryIso();
                }

                // Used as the node id whenever there is no connection info or no BSSID.
                String ssid = "ffffffffffff";
                if (wInfo != null) {
                    String bssid = wInfo.getBSSID();
                    if (bssid != null) {
                        // remove ':'s
                        ssid = bssid.replace(":", "");
                    }
                }
                accessNetworkInfo = "IEEE-802.11;i-wlan-node-id="
                                    + ssid;
                // An empty country code leaves out the country parameter entirely.
                if (!countryCode.isEmpty()) {
                    accessNetworkInfo += ";country=" + countryCode;
                }
            } else {
                // Any connection that is not Wi-Fi is treated as cellular, including one with no
                // cell data, which returns null.
                accessNetworkInfo = getCellularNetworkInfo(context);
            }
        }

        return accessNetworkInfo;
    }

    /**
     * Returns a description of the first cell identity that has all its fields available, or null.
     * Both location permissions are required; if either is missing, it logs and returns null
     * without touching TelephonyManager.
     */
    public static String getCellularNetworkInfo(Context context) {
        String accessNetworkInfo = null;

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log.e("We do not have the coarse and fine location permissions, we should not continue with cellular network info lookup");
            return null;
        }

        TelephonyManager tm = (TelephonyManager) context
                .getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        // Appended to every format below. It stays empty when the network country ISO is empty, so
        // no country parameter appears.
        String countryCodeHeader = "";
        if (!countryCode.isEmpty()) {
            countryCodeHeader = ";country=" + countryCode;
        }
        // Entries are tried in list order. The first one whose identity fields are all available
        // decides the result, and the loop stops at the check below.
        List<CellInfo> cellInfoList = tm.getAllCellInfo();
        if (cellInfoList != null) {
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo instanceof CellInfoGsm) {
                    CellInfoGsm ci = (CellInfoGsm) cellInfo;
                    CellIdentityGsm cellIdentity = ci.getCellIdentity();
                    int mnc = cellIdentity.getMnc();
                    int mcc = cellIdentity.getMcc();
                    int lac = cellIdentity.getLac();
                    int cid = cellIdentity.getCid();
                    if (mnc != CellInfo.UNAVAILABLE
                            && mcc != CellInfo.UNAVAILABLE
                            && lac != CellInfo.UNAVAILABLE
                            && cid != CellInfo.UNAVAILABLE) {
                        // Example: mcc 1, mnc 2, lac 6699, cid 1234567 and country "us" give
                        // "3GPP-GERAN;cgi-3gpp=00121A2B012D687;country=us". The MCC is zero-padded
                        // to three decimal digits and the MNC is printed unpadded. The LAC is
                        // padded to four hex digits and the cell id to seven.
                        accessNetworkInfo = String.format(Locale.US,
                                "3GPP-GERAN;cgi-3gpp=%03d%d%04X%07X%s", mcc,
                                mnc, lac, cid, countryCodeHeader);
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    CellInfoCdma ci = (CellInfoCdma) cellInfo;
                    CellIdentityCdma cellIdentity = ci.getCellIdentity();
                    int systemid = cellIdentity.getSystemId();
                    int networkid = cellIdentity.getNetworkId();
                    int basestationid = cellIdentity.getBasestationId();
                    // The ids are written in hex: system id in four digits, network id in two, the
                    // fixed zero in two and base station id in four. System 1, network 2 and base
                    // station 255 give "0001020000FF".
                    if (systemid != CellInfo.UNAVAILABLE
                            && networkid != CellInfo.UNAVAILABLE
                            && basestationid != CellInfo.UNAVAILABLE) {
                        // the third parameter represents field P_REV
                        // where all data we are interested in is,
                        // I do not know how to get it that's why it is hardcoded to 0
                        accessNetworkInfo = String.format(Locale.US,
                                "3GPP2-1X;ci-3gpp2=%04X%02X%02X%04X%s",
                                systemid, networkid, 0, basestationid,
                                countryCodeHeader);
                    }
                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma ci = (CellInfoWcdma) cellInfo;
                    CellIdentityWcdma cellIdentity = ci.getCellIdentity();
                    int mnc = cellIdentity.getMnc();
                    int mcc = cellIdentity.getMcc();
                    int lac = cellIdentity.getLac();
                    int cid = cellIdentity.getCid();
                    if (mnc != CellInfo.UNAVAILABLE
                            && mcc != CellInfo.UNAVAILABLE
                            && lac != CellInfo.UNAVAILABLE
                            && cid != CellInfo.UNAVAILABLE) {
                        // Same digit layout as the GSM case, under the UTRAN-FDD prefix.
                        accessNetworkInfo = String.format(Locale.US,
                                "3GPP-UTRAN-FDD;utran-cell-id-3gpp=%03d%d%04X%07X%s",
                                mcc, mnc, lac, cid, countryCodeHeader);
                    }
                } else if (cellInfo instanceof CellInfoLte) {
                    CellInfoLte ci = (CellInfoLte) cellInfo;
                    CellIdentityLte cellIdentity = ci.getCellIdentity();
                    int mnc = cellIdentity.getMnc();
                    int mcc = cellIdentity.getMcc();
                    int tac = cellIdentity.getTac();
                    int ci1 = cellIdentity.getCi();
                    if (mnc != CellInfo.UNAVAILABLE
                            && mcc != CellInfo.UNAVAILABLE
                            && tac != CellInfo.UNAVAILABLE
                            && ci1 != CellInfo.UNAVAILABLE) {
                        // The tracking area code takes the LAC position and the cell identity
                        // takes the cell-id position of the GSM layout.
                        accessNetworkInfo = String.format(Locale.US,
                                "3GPP-E-UTRAN-TDD;utran-cell-id-3gpp=%03d%d%04X%07X%s",
                                mcc, mnc, tac, ci1, countryCodeHeader);
                    }
                }

                // Without this break, a later cell in the list would overwrite the result.
                if (accessNetworkInfo != null) {
                    // if access network info has been set we are done
                    break;
                }
            }
        }

        if (accessNetworkInfo == null) {
            // accessNetworkInfo is still null if getAllCellInfo() gave no list,
            // or if none of the cell info is available at this moment.
            // In this case we will try to fallback to deprecated methods to gather access network info

            // implementation of this methods varies, but in most cases it will return a CdmaCellLocation object or a GsmCellLocation object
            CellLocation cl = tm.getCellLocation();
            // Holds the MCC and MNC digits as reported by TelephonyManager. They are placed where
            // the formats above write mcc and mnc separately.
            String operatorString = tm.getNetworkOperator();
            if (cl instanceof GsmCellLocation) {
                GsmCellLocation cellLocation = (GsmCellLocation) cl;
                int lac = cellLocation.getLac();
                int cid = cellLocation.getCid();
                // -1 marks an unknown value in these legacy fields; if either is unknown, the
                // result stays null.
                if (lac != -1 && cid != -1) {
                    accessNetworkInfo = String.format(
                            "3GPP-GERAN;cgi-3gpp=%s%04X%07X%s", operatorString,
                            lac, cid, countryCodeHeader);
                }

            } else if (cl instanceof CdmaCellLocation) {
                CdmaCellLocation cellLocation = (CdmaCellLocation) cl;
                int systemid = cellLocation.getSystemId();
                int networkid = cellLocation.getNetworkId();
                int basestationid = cellLocation.getBaseStationId();
                // If any of the three ids is -1, the result stays null.
                if (systemid != -1 && networkid != -1 && basestationid != -1) {
                    // the third parameter represents field P_REV
                    // where all data we are interested in is,
                    // I do not know how to get it that's why it is hardcoded to 0
                    accessNetworkInfo = String.format(
                            "3GPP2-1X;ci-3gpp2=%04X%02X%02X%04X%s", systemid,
                            networkid, 0, basestationid, countryCodeHeader);
                }
            }
        }

        // Null here means that neither the cell info list nor the legacy cell location gave a
        // complete identity.
        return accessNetworkInfo;
    }
}
