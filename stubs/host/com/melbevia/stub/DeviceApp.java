/*
 * The device's part under Robolectric (named in src/test/resources/robolectric.properties): before
 * the app's own App starts, it installs what a phone would have: the media store stand-in, a
 * location from the network provider, and the manifest's permissions as install grants them at
 * targetSdk 22.
 */
package com.melbevia.stub;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;

import com.melbevia.act.App;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

public class DeviceApp extends App {
    public static final double LAT = 31.23, LON = 121.47;

    @Override
    public void onCreate() {
        MediaStoreStub.folder().mkdirs();
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            Shadows.shadowOf(this).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        ShadowLocationManager slm = Shadows.shadowOf(lm);
        slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(LAT);
        loc.setLongitude(LON);
        loc.setTime(System.currentTimeMillis());
        // This last known network fix stays at LAT, LON with the start-up time, unlike Android's
        // LocationManager, where later fixes replace it.
        slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        super.onCreate();
    }
}
