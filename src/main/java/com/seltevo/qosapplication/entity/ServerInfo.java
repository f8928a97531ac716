/*
 * One server from the speed-test service's list, exposed through getters only. Nothing in this
 * class sets the fields, so they keep 0 or null unless something outside fills them, for example a
 * reflective reader such as Gson.
 */
package com.seltevo.qosapplication.entity;

/**
 * A speed-test server of the service's list.
 */
public class ServerInfo {

    private int id;
    private String name;
    private String ipAddress;
    private String url;
    private int priority;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }
}
