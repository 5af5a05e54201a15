/*
 * Classifies the active connection into one of NetworkManager's NET_ codes. It uses the
 * ConnectivityManager type and, for mobile data, the TelephonyManager radio type.
 */
package com.melbevia.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    public static int getSystemNetwork(Context context) {
        // With no active network, or one that reports itself unavailable, the result stays
        // NET_NONE. So does any connection type not listed, such as Bluetooth.
        int netType = NetworkManager.NET_NONE;
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
        if (null != netInfo && netInfo.isAvailable()) {
            int netWorkType = netInfo.getType();
            switch (netWorkType) {
                // Every mobile variant, including the MMS and SUPL ones, is graded by the current
                // radio type. For example, NETWORK_TYPE_LTE gives NET_4G (4) and HSPA gives NET_3G
                // (3).
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL: {
                    TelephonyManager teleMgr = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    int subType = teleMgr.getNetworkType();
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            netType = NetworkManager.NET_2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            netType = NetworkManager.NET_3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = NetworkManager.NET_4G;
                            break;
                        // Any radio type not listed above, including an unknown one, counts as 2G.
                        default:
                            netType = NetworkManager.NET_2G;
                            break;
                    }
                }
                break;
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX and, below, Ethernet are both reported as NET_WIFI, so callers cannot tell
                // them apart from Wi-Fi.
                case ConnectivityManager.TYPE_WIMAX:
                    netType = NetworkManager.NET_WIFI;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    netType = NetworkManager.NET_WIFI;
                    break;
                default:
                    break;
            }
        }
        return netType;
    }
}
