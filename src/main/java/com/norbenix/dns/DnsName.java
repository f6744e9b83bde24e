/*
 * Result of readName: the dotted name text and the bytes it occupied.
 */
package com.norbenix.dns;

public final class DnsName {
    public String name = "";
    public int byteLength = 0;
}
