/*
 * An XML-backed configuration bean (IXMLObject) that holds server addresses, validity and upgrade
 * flags and messages, help and order URLs, a blackout message, a default region and a tenant map
 * of CustomData.Region entries. Every value except the tenant map is a raw String, and the getters
 * and setters do no parsing or checking, so callers must read flags such as isValid or
 * upgradeAvailable and compare version numbers themselves.
 */
package com.garlavo.android.kylintv.bean;

import com.garlavo.android.common.parser.IXMLObject;

import java.util.HashMap;

public class Config implements IXMLObject {
    /**
     * The minimum Android version is kept as text, so any ordering must be done by the caller;
     * plain string comparison would put "10" before "9".
     */
    private String minAndroidVersionNo;
    private String locServer;
    private String packageServer;
    private String sceneServer;
    /**
     * isValid, upgradeAvailable and upgradeUnavailable are flags kept as Strings; nothing here
     * maps them to booleans.
     */
    private String isValid;
    private String upgradeAvailable;
    private String sysAlertMsg;
    private String quattrowirelessID;
    private String quattrowirelessSiteID;
    private String invalidTitle;
    private String invalidMessage;
    private String upgradeTitle;
    private String upgradeUnavailable;
    private String upgradeLink;
    private String tosURL;
    private String androidFaqURL;
    private String orderURL;
    private String blackoutMessage;
    /**
     * The field name itself begins with "get", so its accessors are getGetDefaultRegion and
     * setGetDefaultRegion.
     */
    private String getDefaultRegion;
    /**
     * The tenant map links a String key to a Region; the value stored here is a single map
     * reference.
     */
    private HashMap<String, CustomData.Region> mTenantInfo;

    public String getMinAndroidVersionNo() {
        return minAndroidVersionNo;
    }

    public void setMinAndroidVersionNo(String minAndroidVersionNo) {
        this.minAndroidVersionNo = minAndroidVersionNo;
    }

    public String getLocServer() {
        return locServer;
    }

    public void setLocServer(String locServer) {
        this.locServer = locServer;
    }

    public String getSceneServer() {
        return sceneServer;
    }

    public void setSceneServer(String sceneServer) {
        this.sceneServer = sceneServer;
    }

    public String getPackageServer() {
        return packageServer;
    }

    public void setPackageServer(String packageServer) {
        this.packageServer = packageServer;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public String getUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setUpgradeAvailable(String upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }

    public String getSysAlertMsg() {
        return sysAlertMsg;
    }

    public void setSysAlertMsg(String sysAlertMsg) {
        this.sysAlertMsg = sysAlertMsg;
    }

    public String getQuattrowirelessID() {
        return quattrowirelessID;
    }

    public void setQuattrowirelessID(String quattrowirelessID) {
        this.quattrowirelessID = quattrowirelessID;
    }

    public String getQuattrowirelessSiteID() {
        return quattrowirelessSiteID;
    }

    public void setQuattrowirelessSiteID(String quattrowirelessSiteID) {
        this.quattrowirelessSiteID = quattrowirelessSiteID;
    }

    public String getInvalidTitle() {
        return invalidTitle;
    }

    public void setInvalidTitle(String invalidTitle) {
        this.invalidTitle = invalidTitle;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    public String getUpgradeTitle() {
        return upgradeTitle;
    }

    public void setUpgradeTitle(String upgradeTitle) {
        this.upgradeTitle = upgradeTitle;
    }

    public String getUpgradeUnavailable() {
        return upgradeUnavailable;
    }

    public void setUpgradeUnavailable(String upgradeUnavailable) {
        this.upgradeUnavailable = upgradeUnavailable;
    }

    public String getUpgradeLink() {
        return upgradeLink;
    }

    public void setUpgradeLink(String upgradeLink) {
        this.upgradeLink = upgradeLink;
    }

    public String getTosURL() {
        return tosURL;
    }

    public void setTosURL(String tosURL) {
        this.tosURL = tosURL;
    }

    public String getAndroidFaqURL() {
        return androidFaqURL;
    }

    /**
     * The parameter is named faqURL but sets androidFaqURL, the field that getAndroidFaqURL
     * returns.
     */
    public void setAndroidFaqURL(String faqURL) {
        this.androidFaqURL = faqURL;
    }

    public String getOrderURL() {
        return orderURL;
    }

    public void setOrderURL(String orderURL) {
        this.orderURL = orderURL;
    }

    public String getBlackoutMessage() {
        return blackoutMessage;
    }

    public void setBlackoutMessage(String blackoutMessage) {
        this.blackoutMessage = blackoutMessage;
    }

    public void setGetDefaultRegion(String getDefaultRegion) {
        this.getDefaultRegion = getDefaultRegion;
    }

    public String getGetDefaultRegion() {
        return getDefaultRegion;
    }

    /**
     * The caller's map reference is stored as given, so later changes the caller makes to that map
     * also show through getTenantInfo.
     */
    public void setTenantInfo(HashMap<String, CustomData.Region> map) {
        mTenantInfo = map;
    }

    public HashMap<String, CustomData.Region> getTenantInfo() {
        return mTenantInfo;
    }
}
