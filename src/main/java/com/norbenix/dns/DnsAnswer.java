/*
 * Holds one answer record decoded by DnsMessage.parse, with its record data rendered as text.
 */
package com.norbenix.dns;

public final class DnsAnswer {
    final DnsMessage owner;
    public String name;
    public String value;
    public int type;
    public int dnsClass;
    public int ttl;
    public int dataLength;

    public DnsAnswer(DnsMessage owner) {
        this.owner = owner;
        this.name = "";
        this.type = 0;
        this.dnsClass = 0;
        this.ttl = 0;
        this.dataLength = 0;
        // Starts empty because parse appends the AAAA groups onto it.
        this.value = "";
    }
}
