/*
 * Bundles what a push receiver server operation needs to identify the app, user, device, token and
 * server, as plain strings that stay null until set. PushTask passes it as the data of the
 * registration operations, and storedRequest fills one from stored values for unregistering.
 */
package app.push.common;

import java.io.Serializable;

/**
 * One registration request to the push receiver server.
 */
public class PushRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String cuid;
    private String cname;
    private String deviceId;
    private String psid;
    private String oldPsid;
    private String pnsId;
    private String senderId;
    private String apiKey;
    private String projectId;
    private String serverUrl;
    private String phoneNumber;
    /**
     * deviceType has no setter, so every instance reports mobile.
     */
    private String deviceType = "mobile";

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    /**
     * storedRequest defaults both cuid and cname to GUEST when no CUID or CNAME is stored.
     */
    public String getCuid() { return cuid; }
    public void setCuid(String cuid) { this.cuid = cuid; }
    public String getCname() { return cname; }
    public void setCname(String cname) { this.cname = cname; }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    /**
     * storedRequest sets psid from GCM_PSID when the push type is GCM and from UPNS_PSID
     * otherwise, and sets pnsId to that push type.
     */
    public String getPsid() { return psid; }
    public void setPsid(String psid) { this.psid = psid; }
    public void setOldPsid(String oldPsid) { this.oldPsid = oldPsid; }

    public String getPnsId() { return pnsId; }
    public void setPnsId(String pnsId) { this.pnsId = pnsId; }

    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }
    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public String getDeviceType() { return deviceType; }
}
