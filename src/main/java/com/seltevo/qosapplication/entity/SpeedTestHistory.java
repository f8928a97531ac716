/*
 * Gathers what is known about one speed test: the server and network used, the measured speeds and
 * latencies, the place, the serving cell and signal, and the device's identity. Fields are plain
 * values with no checks. Every field except id has a setter, and only some have getters, so a
 * record is filled step by step and then read back or serialized whole.
 */
package com.seltevo.qosapplication.entity;

import java.io.Serializable;

/**
 * The record of one speed test, as the QoS service keeps it. Speeds are in bits per second,
 * latencies in milliseconds; startTime is an ISO date for a record kept locally (id 0) and
 * milliseconds for one the service keeps.
 */
public class SpeedTestHistory implements Serializable {

    /**
     * Kept at 1 so that adding or removing fields still lets earlier serialized forms load, with
     * absent fields left at their defaults; changing it makes old forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * There is no setter, so id stays 0 unless a deserializer or reflective reader fills it; the
     * class comment uses that value to tell a local record from one the service keeps.
     */
    private int id;
    /**
     * No getter reads this field or the other set-only ones (applicationType, ipAddress, endTime,
     * duration, variationLatency, packageLoss, the zone fields, signal strength and unit, imsi,
     * imei, brand, deviceModel); their values leave the object only through serialization or
     * reflection.
     */
    private String userName;
    private String applicationType;
    private String serverName;
    private String network;
    private String networkTechnology;
    /**
     * ips and ipAddress are separate fields, and only ips can be read back through a getter.
     */
    private String ips;
    private String ipAddress;
    /**
     * Held as text because its format depends on the record; a reader must tell ISO text from a
     * count of milliseconds before parsing it, for example by checking id.
     */
    private String startTime;
    private String endTime;
    private double duration;
    /**
     * CommonUtil.convertKBToBit produces this unit from kB/s, so k kB/s becomes k ×
     * KILOBYTE_TO_BYTE × 8; convertBitToKb turns it back for display.
     */
    private double downloadSpeed;
    private double maxDownloadSpeed;
    private double uploadSpeed;
    private double maxUploadSpeed;
    private double latency;
    private double minLatency;
    private double variationLatency;
    private double packageLoss;
    private String address;
    private String departmentZone;
    private String province;
    private String district;
    /**
     * Each holds one coordinate despite the plural name; 0.0 is both the default and a valid
     * coordinate, so it cannot mark a missing position.
     */
    private double latitudes;
    private double longitudes;
    /**
     * Cell identifiers as text, whereas NetworkUtil.getCidLacMccMnc gives them as ints with 0 for
     * an unknown one, so those values must be converted before they fit here.
     */
    private String cid;
    private String lac;
    private String mcc;
    private String mnc;
    private String signalStrength;
    private String signalStrengthUnit;
    private String rscp;
    /**
     * When filled from DeviceUtil.getIMSI and getIMEI, these hold "" rather than null if the value
     * could not be read.
     */
    private String imsi;
    private String imei;
    private String brand;
    private String deviceModel;

    public int getId() {
        return id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetworkTechnology() {
        return networkTechnology;
    }

    public void setNetworkTechnology(String networkTechnology) {
        this.networkTechnology = networkTechnology;
    }

    public String getIps() {
        return ips;
    }

    public void setIps(String ips) {
        this.ips = ips;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(double downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public double getMaxDownloadSpeed() {
        return maxDownloadSpeed;
    }

    public void setMaxDownloadSpeed(double maxDownloadSpeed) {
        this.maxDownloadSpeed = maxDownloadSpeed;
    }

    public double getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(double uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public double getMaxUploadSpeed() {
        return maxUploadSpeed;
    }

    public void setMaxUploadSpeed(double maxUploadSpeed) {
        this.maxUploadSpeed = maxUploadSpeed;
    }

    public double getLatency() {
        return latency;
    }

    public void setLatency(double latency) {
        this.latency = latency;
    }

    public double getMinLatency() {
        return minLatency;
    }

    public void setMinLatency(double minLatency) {
        this.minLatency = minLatency;
    }

    public void setVariationLatency(double variationLatency) {
        this.variationLatency = variationLatency;
    }

    public void setPackageLoss(double packageLoss) {
        this.packageLoss = packageLoss;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDepartmentZone(String departmentZone) {
        this.departmentZone = departmentZone;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public double getLatitudes() {
        return latitudes;
    }

    public void setLatitudes(double latitudes) {
        this.latitudes = latitudes;
    }

    public double getLongitudes() {
        return longitudes;
    }

    public void setLongitudes(double longitudes) {
        this.longitudes = longitudes;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getLac() {
        return lac;
    }

    public void setLac(String lac) {
        this.lac = lac;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setSignalStrength(String signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setSignalStrengthUnit(String signalStrengthUnit) {
        this.signalStrengthUnit = signalStrengthUnit;
    }

    public String getRscp() {
        return rscp;
    }

    public void setRscp(String rscp) {
        this.rscp = rscp;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
}
