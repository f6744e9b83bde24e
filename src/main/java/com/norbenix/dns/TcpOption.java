/*
 * Holds one TCP option; length counts the type and length bytes, and 1 means the option is only a
 * type byte.
 */
package com.norbenix.dns;

public final class TcpOption {
    public  byte type;
    public  byte[] data;
    public  byte length = 0;
}
