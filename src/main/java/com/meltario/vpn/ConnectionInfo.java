/*
 * Carries one connection's endpoints, protocol number and owning uid between code that fills it
 * and code that reads it; nothing links the fields or checks their ranges.
 */
package com.meltario.vpn;

/**
 * Plain mutable holder of a packet's addresses, ports, protocol and uid, with no validation.
 * Numbers default to 0 and addresses to null until set.
 */
class ConnectionInfo {

    private String sourceAddress;
    private String destinationAddress;
    /**
     * Ports are plain ints; the setters do not enforce the 0 to 65535 range.
     */
    private int sourcePort;
    private int destinationPort;
    /**
     * Kept as a raw int, so any value fits, not only the numbers IpProtocol defines (6 for TCP, 17
     * for UDP).
     */
    private int protocol;
    private int uid;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(int destinationPort) {
        this.destinationPort = destinationPort;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }
}
