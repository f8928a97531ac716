/*
 * Finds the newest cached fix among the enabled providers, reverse-geocodes it into address lines,
 * and saves the lines with the coordinates as MyAddress JSON under FULL_ADDRESS. No fresh fix is
 * requested, so the result is only as current as the providers' last fixes.
 */
package com.seltevo.qosapplication.util;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.MyAddress;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stores the device's address for the test records: the last known location, reverse-geocoded,
 * under FULL_ADDRESS.
 */
public class MapUtil {

    private static final String TAG = MapUtil.class.getSimpleName();

    public void init(Activity activity, LocationManager locationManager) {
        Location location = getLastKnownLocation(locationManager);
        // With no cached fix nothing is written, so any earlier FULL_ADDRESS stays as it was.
        if (location == null) {
            Log.d(TAG, "No known location");
            return;
        }
        // Stays empty when geocoding fails or finds nothing; the coordinates are saved anyway.
        List<String> lines = new ArrayList<>();
        try {
            List<Address> addresses = new Geocoder(activity, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // The bound is inclusive because getMaxAddressLineIndex is the last index, and -1
                // when there are no lines.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    lines.add(address.getAddressLine(i));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Geocoder: " + e.getMessage());
        }
        StoreAdapter storeAdapter = new StoreAdapter();
        storeAdapter.init(activity);
        storeAdapter.saveValue(Constants.FULL_ADDRESS, new Gson().toJson(
                new MyAddress(lines, location.getLatitude(), location.getLongitude())));
    }

    private Location getLastKnownLocation(LocationManager locationManager) {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the most recent fix by time; for example, a network fix from a minute ago
                // wins over a GPS fix from an hour ago.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Log.d(TAG, "No location permission");
            }
        }
        return best;
    }
}
