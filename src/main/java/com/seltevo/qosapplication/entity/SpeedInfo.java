/*
 * Public mutable fields carry one speed-test reading, and FunctionType tells whether it is a ping,
 * download or upload.
 */
package com.seltevo.qosapplication.entity;

public class SpeedInfo {
    public double kilobytes = 0;

    public double megabit = 0;

    public double downspeed = 0;

    public double upspeed = 0;

    public double kilobit;
    public long ping;

    public int type;


    public enum FunctionType {
        PING_TYPE, DOWNLOAD_TYPE, UPLOAD_TYPE
    }

}
