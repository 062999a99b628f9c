/*
 * Mutable holder for one reward purchase: store identifiers (sku, paymentId, purchaseToken,
 * receiptData), display text, a claimed flag, an int status, and the DownloadProgress of the
 * reward's transfer. Only the transfer is interpreted here. isSuccess and getResult derive the
 * outcome from its byte counts, and every other field is stored and returned as set.
 */
package com.meltario.freeway.android;

import com.meltario.freeway.android.download.DownloadProgress;
import com.meltario.freeway.android.download.DownloadStatus;
import com.meltario.freeway.android.events.MetricsTracker;

/**
 * Data holder for a reward purchase and its transfer state.
 */
public class PurchaseRecord {


    private int status;

    private DownloadProgress transaction;

    private DownloadStatus rewardType;

    private String description;

    private String rewardUrl;

    private String title;

    private boolean claimed;

    private String sku;

    private String paymentId;

    private String purchaseToken;

    private String receiptData;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public DownloadProgress getTransaction() {
        return transaction;
    }

    /**
     * Maps isSuccess to the metrics parameter: success when the transfer finished, and aborted
     * otherwise, including when no transfer was set.
     */
    public MetricsTracker.EventParam getResult() {
        return isSuccess() ?
                MetricsTracker.EventParam.success : MetricsTracker.EventParam.aborted;
    }

    public boolean isSuccess() {
        // Complete only when the downloaded count equals the total: 500 of 500 succeeds, 200 of
        // 500 does not, and a null transfer never succeeds. A transfer of 0 of 0 also counts as
        // complete.
        return transaction != null && transaction.totalBytes == transaction.downloadedBytes;
    }

    public void setTransaction(DownloadProgress transaction) {
        this.transaction = transaction;
    }

    public DownloadStatus getRewardType() {
        return rewardType;
    }

    public void setRewardType(DownloadStatus rewardType) {
        this.rewardType = rewardType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRewardUrl() {
        return rewardUrl;
    }

    public void setRewardUrl(String rewardUrl) {
        this.rewardUrl = rewardUrl;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getReceiptData() {
        return receiptData;
    }

    public void setReceiptData(String receiptData) {
        this.receiptData = receiptData;
    }

}
