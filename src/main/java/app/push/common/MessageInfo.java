/*
 * Carries a received push message's identifiers and status as plain string fields, each null until
 * set, and is passed as the data of PushTask.receiveConfirm and readConfirm, operations 6 and 7.
 * Being Serializable, it can be written and restored by Java serialization along with every field.
 */
package app.push.common;

import java.io.Serializable;

/**
 * A received push message, as its receive or read confirm is sent back.
 */
public class MessageInfo implements Serializable {

    /**
     * Pinned to 1L so instances serialized by one build still deserialize after compatible edits;
     * without it Java derives the UID from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String status;
    private String messageId;
    private String seqNo;
    private String senderCode;
    private String sendDate;
    private String psid;
    private String cuid;
    private String appId;
    private String pnsId;
    private String dbIn;
    private String serverUrl;
    private String statusKind;
    private String messageUniqueKey;
    private String badgeNo;
    private String pushKey;

    /**
     * The accessors are plain field reads and writes with no checks, so a null or blank string is
     * kept exactly as given.
     */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getSeqNo() { return seqNo; }
    public void setSeqNo(String seqNo) { this.seqNo = seqNo; }
    public String getSenderCode() { return senderCode; }
    public void setSenderCode(String senderCode) { this.senderCode = senderCode; }
    public String getSendDate() { return sendDate; }
    public void setSendDate(String sendDate) { this.sendDate = sendDate; }
    public String getPsid() { return psid; }
    public void setPsid(String psid) { this.psid = psid; }
    public String getCuid() { return cuid; }
    public void setCuid(String cuid) { this.cuid = cuid; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getPnsId() { return pnsId; }
    public void setPnsId(String pnsId) { this.pnsId = pnsId; }
    public String getDbIn() { return dbIn; }
    public void setDbIn(String dbIn) { this.dbIn = dbIn; }
    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
    public String getStatusKind() { return statusKind; }
    public String getMessageUniqueKey() { return messageUniqueKey; }
    public String getBadgeNo() { return badgeNo; }
    public String getPushKey() { return pushKey; }
}
