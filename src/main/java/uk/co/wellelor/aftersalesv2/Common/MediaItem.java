/*
 * Serializable record of one queued media upload: file path, booking and dealer details, chunk
 * progress and the server-assigned media id, plus retry state. Failure counting is checked against
 * MediaUploadsTable.MAX_FAILED_ATTEMPTS, and completion is read from lastChunk and mediaId
 * together. The creation time is held in whole seconds and filled in lazily, so once read it is
 * never reported as zero.
 */
package uk.co.wellelor.aftersalesv2.Common;

import java.io.Serializable;
import java.util.Date;

public class MediaItem implements Serializable {

    private int chunkSize;
    private int agentNumber;

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    private String fileName;

    public int getAgentNumber() {
        return agentNumber;
    }

    public void setAgentNumber(int agentNumber) {
        this.agentNumber = agentNumber;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private int itemId;
    public int getItemId() {
        return itemId;
    }
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    private String siteName;
    public String getSiteName() {
        return siteName;
    }
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    private int inspectionId;
    public int getInspectionId() {
        return inspectionId;
    }
    public void setInspectionId(int inspectionId) {
        this.inspectionId = inspectionId;
    }

    private int uniqueBookingId;
    public int getUniqueBookingId() {
        return uniqueBookingId;
    }
    public void setUniqueBookingId(int uniqueBookingId) {
        this.uniqueBookingId = uniqueBookingId;
    }

    private String dealerCode;
    public String getDealerCode() {
        return dealerCode;
    }
    public void setDealerCode(String dealerCode) {
        this.dealerCode = dealerCode;
    }

    private String dealerName;
    public String getDealerName() {
        return dealerName;
    }
    public void setDealerName(String dealerName) {
        this.dealerName = dealerName;
    }

    private String dealerMarque;
    public String getDealerMarque() {
        return dealerMarque;
    }
    public void setDealerMarque(String dealerMarque) {
        this.dealerMarque = dealerMarque;
    }

    private String dealerUid;
    public String getDealerUid() {
        return dealerUid;
    }
    public void setDealerUid(String dealerUid) {
        this.dealerUid = dealerUid;
    }

    private  String securityKey;
    public String getSecurityKey() {
        return securityKey;
    }
    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    private  int lastChunk;
    public int getLastChunk() {
        return lastChunk;
    }
    public void setLastChunk(int lastChunk) {
        this.lastChunk = lastChunk;
    }

    private  int mediaId;
    public int getMediaId() {
        return mediaId;
    }
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    private int booking;
    public int getBooking() {
        return booking;
    }
    public void setBooking(int booking) {
        this.booking = booking;
    }

    private String regNo;
    public String getRegNo() {
        return regNo;
    }
    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    private String customerName;
    public String getCustomerName() {
        return customerName;
    }
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    private String details;

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Converts stored seconds back to milliseconds for Date, e.g. 90 seconds becomes 90000 ms;
     * reading it may first stamp the current time.
     */
    public Date getCreatedDate() { return new Date(getCreatedDateSecs() * 1000); }
    private long createdDateSecs;
    /**
     * Zero means never set, so the first read stamps the current time and later reads return that
     * same value.
     */
    public long getCreatedDateSecs() {
        if (createdDateSecs == 0){
            setCreatedDateToNow();
        }
        return createdDateSecs;
    }
    /**
     * Passing 0 does not store 0 but stamps the current time, so the field cannot be put back to
     * unset.
     */
    public void setCreatedDateSecs(long createdDateSecs) {
        if (createdDateSecs == 0){
            setCreatedDateToNow();
        }else {
            this.createdDateSecs = createdDateSecs;
        }
    }
    public void setCreatedDateToNow() {
        long currentDateTime = System.currentTimeMillis();
        // Integer division drops sub-second precision, e.g. 1999 ms becomes 1 second.
        this.createdDateSecs = (currentDateTime != 0) ? currentDateTime / 1000 : 0;
    }

    private String errorMessage;
    public String getErrorMessage() {
        // Null is reported as an empty string so callers such as hasError can compare without a
        // null check.
        return this.errorMessage == null ? "" : this.errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    private int failedAttempts;
    public int getFailedAttempts() {
        return failedAttempts;
    }
    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    /**
     * Stores the message as given, without the null-to-empty step of setErrorMessage; the getter
     * still hides a null.
     */
    public void addFailedAttempt(String errorMessage) {
        this.errorMessage = errorMessage;
        this.failedAttempts++;
    }

    /**
     * Also restarts the creation time, so the item's age counts from this call.
     */
    public void clearFailedAttempts() {
        this.errorMessage = "";
        this.failedAttempts = 0;
        setCreatedDateToNow();
    }

    /**
     * Pins the counter at the limit so isMaxFailedAttempts turns true at once, whatever the
     * earlier count.
     */
    public void setToMaxFailedAttempts(String errorMessage) {
        this.errorMessage = errorMessage;
        this.failedAttempts = MediaUploadsTable.MAX_FAILED_ATTEMPTS;
    }

    public boolean isMaxFailedAttempts() {
        // Uses >= so counts pushed past the limit by further addFailedAttempt calls still count as
        // maxed.
        return this.failedAttempts >= MediaUploadsTable.MAX_FAILED_ATTEMPTS;
    }

    public boolean isUploadCompleted() {
        // Both conditions are needed, e.g. lastChunk -1 with mediaId 0 gives false.
        return this.lastChunk == -1 && this.mediaId > 0;
    }

    /**
     * True for any non-empty message, independent of the failure count.
     */
    public boolean hasError() {
        return !getErrorMessage().equals("");
    }
}
