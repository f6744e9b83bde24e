/*
 * Plain holder with public fields for one ICMP probe request; it has no behaviour of its own.
 */
package com.norbenix.util;

/**
 * Fields of an ICMP probe request that PingProbe builds.
 */
public final class PingRequest {
    public int type;
    public int code;
    public int packetId;
    public int sequence;
    public int reserved;
    public int address;
    public int identifier;
    public int payload;
}
