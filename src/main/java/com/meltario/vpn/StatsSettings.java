package com.meltario.vpn;

/**
 * Plain holder of the network's metered and roaming flags and its MCC and MNC. Both codes start
 * as "-1" rather than null.
 */
public class StatsSettings {
    private boolean metered;
    private boolean roaming;
    private String mnc = "-1";
    private String mcc = "-1";

    public boolean isMetered() {
        return metered;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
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
}
