/*
 * Maps the two transport protocols to their IANA IP protocol numbers.
 */
package com.meltario.vpn;

enum IpProtocol {

    UDP(17),
    TCP(6);


    private int protocolNumber;

    IpProtocol(int protocolNumber) {
        this.protocolNumber = protocolNumber;
    }
    public int getProtocolNumber() {
        return protocolNumber;
    }
}
