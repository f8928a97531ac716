/*
 * Pairs an address's lines with their coordinates; MapUtil stores it as Gson JSON, and readers
 * loop over the lines from 0 through getMaxAddressLineIndex().
 */
package com.seltevo.qosapplication.entity;

import java.util.List;

/**
 * The device's address as MapUtil stores it: its lines, latitude and longitude.
 */
public class MyAddress {

    private List<String> addressLines;
    private double latitude;
    private double longitude;

    public MyAddress(List<String> addressLines, double latitude, double longitude) {
        this.addressLines = addressLines;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getMaxAddressLineIndex() {
        // A null list gives -1, as an empty one does, so such a loop runs zero times.
        return addressLines == null ? -1 : addressLines.size() - 1;
    }

    public String getAddressLine(int index) {
        return addressLines.get(index);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
