package com.meltario.vpn;

/**
 * VPN traffic usage category.
 *
 */
public enum TrafficCategory{
    SPONSORED,
    NONSPONSORED,
    REIMBURSEMENT,
    NONREIMBURSEMENT
}
