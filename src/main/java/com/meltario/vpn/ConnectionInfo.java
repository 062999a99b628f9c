package com.meltario.vpn;

/**
 * Plain mutable holder with no validation. Numbers default to 0 and names to null until set.
 */
class ConnectionInfo {

    private String serverName;
    private String serverId;
    private int downloadQuota;
    private int uploadQuota;
    private int priority;
    private int timeout;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getDownloadQuota() {
        return downloadQuota;
    }

    public void setDownloadQuota(int downloadQuota) {
        this.downloadQuota = downloadQuota;
    }

    public int getUploadQuota() {
        return uploadQuota;
    }

    public void setUploadQuota(int uploadQuota) {
        this.uploadQuota = uploadQuota;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
