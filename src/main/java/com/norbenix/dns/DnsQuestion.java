/*
 * Holds one question entry decoded by DnsMessage.parse: the queried name, record type and class.
 */
package com.norbenix.dns;

public final class DnsQuestion {
    final DnsMessage owner;
    public String name;
    public int type;
    public int dnsClass;

    public DnsQuestion(DnsMessage owner) {
        this.owner = owner;
        this.name = "";
        this.type = 0;
        this.dnsClass = 0;
    }
}
