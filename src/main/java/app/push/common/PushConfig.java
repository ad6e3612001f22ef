/*
 * Holds the push library's settings as plain fields with built-in defaults.
 * ConnectionManager.loadConfig starts from a fresh instance and overwrites only the fields whose
 * elements the asset holds, so a missing element or an unreadable asset leaves the default in
 * place. PushTask.storedRequest reads pushType and serverUrl as fallbacks for stored values.
 */
package app.push.common;

import java.io.Serializable;

/**
 * The push library's configuration, loaded by ConnectionManager from the app's push config asset:
 * among others the mode (ALL, MULTI, GCM or UPNS) and the push type of the connection (GCM, FCM,
 * UPNS or UPNC).
 */
public class PushConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mode ALL and push type UPNS are what a config without mode or push-type elements reports.
     */
    private String mode = "ALL";
    private String pushType = "UPNS";
    private String version = "";
    private String deviceType = "mobile";
    private String userType = "user";
    private String serverUrl = "";
    private String senderId = "";
    private String apiKey = "";
    private String projectId = "";
    /**
     * Kept as text, as read from the asset; whoever uses it must parse it, and a non-numeric value
     * is stored without complaint.
     */
    private String restartInterval = "60";
    private String receiveConfirmType = "auto";
    /**
     * Both start false; loadConfig sets them with Boolean.parseBoolean, so only the text true, in
     * any letter case, turns them on.
     */
    private boolean permissionRequired;
    private boolean debugMode;

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }

    public String getPushType() { return pushType; }
    public void setPushType(String pushType) { this.pushType = pushType; }

    public String getServerUrl() { return serverUrl; }
    /**
     * Writes serverUrl despite its name; the receiver-url element fills it, and loadConfig stores
     * it as RECEIVER_SERVER_URL when none is stored yet.
     */
    public void setReceiverUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }
    public String getRestartInterval() { return restartInterval; }
    public void setRestartInterval(String restartInterval) { this.restartInterval = restartInterval; }
    public String getReceiveConfirmType() { return receiveConfirmType; }
    public void setReceiveConfirmType(String receiveConfirmType) { this.receiveConfirmType = receiveConfirmType; }
    public boolean isPermissionRequired() { return permissionRequired; }
    public void setPermissionRequired(boolean permissionRequired) { this.permissionRequired = permissionRequired; }
    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean debugMode) { this.debugMode = debugMode; }
}
