/*
 * Holds authentication and quality-of-service settings as a plain bean of ten private String
 * fields, each read and written only through its own getter and setter, with no validation or
 * derived values. It implements IXMLObject from the common parser package, as the sign-in result
 * in these files also does.
 */
package com.garlavo.android.kylintv.bean.account;

import com.garlavo.android.common.parser.IXMLObject;

/**
 * Every field is a String, so values whose names suggest numbers, such as the poll interval,
 * period time or site ID, stay as raw text and any caller must convert them itself. Nothing is set
 * at construction, so a field that was never written reads as null.
 */
public class AuthConfig implements IXMLObject {
    private String devicePath;
    private String hostName;
    private String locAuthServer;
    private String locAuthServerSecure;
    private String logging;
    private String productId;
    private String qosPeriodTime;
    private String qosServer;
    private String qosSiteID;
    private String sessionPollInterval;

    public String getQosServer() {
        return this.qosServer;
    }

    public void setQosServer(String qosServer) {
        this.qosServer = qosServer;
    }

    public String getQosSiteID() {
        return this.qosSiteID;
    }

    public void setQosSiteID(String qosSiteID) {
        this.qosSiteID = qosSiteID;
    }

    public String getQosPeriodTime() {
        return this.qosPeriodTime;
    }

    public void setQosPeriodTime(String qosPeriodTime) {
        this.qosPeriodTime = qosPeriodTime;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getLocAuthServer() {
        return this.locAuthServer;
    }

    public void setLocAuthServer(String locAuthServer) {
        this.locAuthServer = locAuthServer;
    }

    public String getLocAuthServerSecure() {
        return this.locAuthServerSecure;
    }

    public void setLocAuthServerSecure(String locAuthServerSecure) {
        this.locAuthServerSecure = locAuthServerSecure;
    }

    public String getDevicePath() {
        return this.devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public String getSessionPollInterval() {
        return this.sessionPollInterval;
    }

    public void setSessionPollInterval(String sessionPollInterval) {
        this.sessionPollInterval = sessionPollInterval;
    }

    public String getLogging() {
        return this.logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public String getProductId() {
        return this.productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
