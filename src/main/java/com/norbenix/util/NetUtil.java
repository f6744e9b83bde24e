/*
 * Static helpers for a networking service: little-endian int and byte conversion, hex and text
 * formatting of byte arrays, readable durations, counts and IPv4 addresses, lookup of IP protocol
 * names, console or LogManager logging, and a port-80 reachability check. checkInternet shares
 * state with the rest through static fields: it resets and then fills localIp using readIntLE,
 * guards itself with checkingInternet, and reports through log, which formatIpAddress feeds. Every
 * log call depends on Settings2 already holding a context, because LogManager is obtained from it.
 */
package com.norbenix.util;

import android.content.res.Resources;

import com.norbenix.BlueDUNActivity;
import com.norbenix.BlueDUNService;
import com.norbenix.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;

public final class NetUtil {

    // ==============================
    // static fields
    // ==============================

    public static boolean logTestResults = false;
    /**
     * When true, log hands every message to LogManager.write instead of printing it to standard
     * output.
     */
    public static boolean redirectLog = false;
    /**
     * Local address of the last successful checkInternet, packed by readIntLE so that
     * formatIpAddress prints it in its original order; 0 after a failed or skipped check.
     */
    public static int localIp = 0;
    /**
     * Set for the length of one checkInternet run; a call that arrives during that time returns ""
     * at once without connecting.
     */
    private static boolean checkingInternet = false;
    /**
     * Keys are decimal strings, not Integers, so getProtocolName must turn its int into a string
     * before the lookup.
     */
    final static Hashtable protocolNames = new Hashtable();

    // ==============================
    // static initializer
    // ==============================

    static {
        protocolNames.put("0", "HOPOPT");
        protocolNames.put("1", "ICMP");
        protocolNames.put("2", "IGMP");
        protocolNames.put("3", "GGP");
        protocolNames.put("4", "IPv4");
        protocolNames.put("5", "ST");
        protocolNames.put("6", "TCP");
        protocolNames.put("7", "CBT");
        protocolNames.put("8", "EGP");
        protocolNames.put("9", "IGP");
        protocolNames.put("10", "BBN-RCC-MON");
        protocolNames.put("11", "NVP-II");
        protocolNames.put("12", "PUP");
        protocolNames.put("13", "ARGUS");
        protocolNames.put("14", "EMCON");
        protocolNames.put("15", "XNET");
        protocolNames.put("16", "CHAOS");
        protocolNames.put("17", "UDP");
        protocolNames.put("18", "MUX");
        protocolNames.put("19", "DCN-MEAS");
        protocolNames.put("20", "HMP");
        protocolNames.put("21", "PRM");
        protocolNames.put("22", "XNS-IDP");
        protocolNames.put("23", "TRUNK-1");
        protocolNames.put("24", "TRUNK-2");
        protocolNames.put("25", "LEAF-1");
        protocolNames.put("26", "LEAF-2");
        protocolNames.put("27", "RDP");
        protocolNames.put("28", "IRTP");
        protocolNames.put("29", "ISO-TP4");
        protocolNames.put("30", "NETBLT");
        protocolNames.put("31", "MFE-NSP");
        protocolNames.put("32", "MERIT-INP");
        protocolNames.put("33", "DCCP");
        protocolNames.put("34", "3PC");
        protocolNames.put("35", "IDPR");
        protocolNames.put("36", "XTP");
        protocolNames.put("37", "DDP");
        protocolNames.put("38", "IDPR-CMTP");
        protocolNames.put("39", "TP++");
        protocolNames.put("40", "IL");
        protocolNames.put("41", "IPv6");
        protocolNames.put("42", "SDRP");
        protocolNames.put("43", "IPv6-Route");
        protocolNames.put("44", "IPv6-Frag");
        protocolNames.put("45", "IDRP");
        protocolNames.put("46", "RSVP");
        protocolNames.put("47", "GRE");
        protocolNames.put("48", "MHRP");
        protocolNames.put("49", "BNA");
        protocolNames.put("50", "ESP");
        protocolNames.put("51", "AH");
        protocolNames.put("52", "I-NLSP");
        protocolNames.put("53", "SWIPE");
        protocolNames.put("54", "NARP");
        protocolNames.put("55", "MOBILE");
        protocolNames.put("56", "TLSP");
        protocolNames.put("57", "SKIP");
        protocolNames.put("58", "IPv6-ICMP");
        protocolNames.put("59", "IPv6-NoNxt");
        protocolNames.put("60", "IPv6-Opts");
        protocolNames.put("62", "CFTP");
        protocolNames.put("64", "SAT-EXPAK");
        protocolNames.put("65", "KRYPTOLAN");
        protocolNames.put("66", "RVD");
        protocolNames.put("67", "IPPC");
        protocolNames.put("69", "SAT-MON");
        protocolNames.put("70", "VISA");
        protocolNames.put("71", "IPCV");
        protocolNames.put("72", "CPNX");
        protocolNames.put("73", "CPHB");
        protocolNames.put("74", "WSN");
        protocolNames.put("75", "PVP");
        protocolNames.put("76", "BR-SAT-MON");
        protocolNames.put("77", "SUN-ND");
        protocolNames.put("78", "WB-MON");
        protocolNames.put("79", "WB-EXPAK");
        protocolNames.put("80", "ISO-IP");
        protocolNames.put("81", "VMTP");
        protocolNames.put("82", "SECURE-VMTP");
        protocolNames.put("83", "VINES");
        protocolNames.put("84", "TTP");
        protocolNames.put("84", "IPTM");
        protocolNames.put("85", "NSFNET-IGP");
        protocolNames.put("86", "DGP");
        protocolNames.put("87", "TCF");
        protocolNames.put("88", "EIGRP");
        protocolNames.put("89", "OSPF");
        protocolNames.put("90", "Sprite-RPC");
        protocolNames.put("91", "LARP");
        protocolNames.put("92", "MTP");
        protocolNames.put("93", "AX.25");
        protocolNames.put("94", "IPIP");
        protocolNames.put("95", "MICP");
        protocolNames.put("96", "SCC-SP");
        protocolNames.put("97", "ETHERIP");
        protocolNames.put("98", "ENCAP");
        protocolNames.put("100", "GMTP");
        protocolNames.put("101", "IFMP");
        protocolNames.put("102", "PNNI");
        protocolNames.put("103", "PIM");
        protocolNames.put("104", "ARIS");
        protocolNames.put("105", "SCPS");
        protocolNames.put("106", "QNX");
        protocolNames.put("107", "A/N");
        protocolNames.put("108", "IPComp");
        protocolNames.put("109", "SNP");
        protocolNames.put("111", "IPX-in-IP");
        protocolNames.put("112", "VRRP");
        protocolNames.put("113", "PGM");
        protocolNames.put("115", "L2TP");
        protocolNames.put("116", "DDX");
        protocolNames.put("117", "IATP");
        protocolNames.put("118", "STP");
        protocolNames.put("119", "SRP");
        protocolNames.put("120", "UTI");
        protocolNames.put("121", "SMP");
        protocolNames.put("122", "SM");
        protocolNames.put("123", "PTP");
        protocolNames.put("124", "IS-IS over IPv4");
        protocolNames.put("125", "FIRE");
        protocolNames.put("126", "CRTP");
        protocolNames.put("127", "CRUDP");
        protocolNames.put("128", "SSCOPMCE");
        protocolNames.put("129", "IPLT");
        protocolNames.put("130", "SPS");
        protocolNames.put("131", "PIPE");
        protocolNames.put("132", "SCTP");
        protocolNames.put("133", "FC");
        protocolNames.put("134", "RSVP-E2E-IGNORE");
        protocolNames.put("135", "Mobility Header");
        protocolNames.put("136", "UDPLite");
        protocolNames.put("137", "MPLS-in-IP");
        protocolNames.put("138", "manet");
        protocolNames.put("139", "HIP");
        protocolNames.put("140", "Shim6");
        protocolNames.put("141", "WESP");
        protocolNames.put("142", "ROHC");
    }

    // ==============================
    // static methods
    // ==============================

    public static int difference(int num1, int num2) {
        // Plain int subtraction, so a difference outside the int range wraps around.
        return num1 - num2;
    }

    /**
     * Compares the first len bytes as signed values and returns 1, -1 or 0 at the first
     * difference; for example 0x80 (-128) ranks below 0x01. len must not exceed either array's
     * length.
     */
    public static int compareBytes(byte[] arr1, byte[] arr2, int len) {
        int res = 0;
        for (int i = 0; i < len; i++) {
            if (arr1[i] > arr2[i]) {
                res = 1;
                break;
            }
            if (arr1[i] < arr2[i]) {
                res = -1;
                break;
            }
        }
        return res;
    }

    public static String toHex(byte x) {
        String res = "";
        // The masks pick out the high and low nibble even after a negative byte is sign-extended;
        // (byte) 0xAF gives "AF".
        res = res + "0123456789ABCDEF".charAt((x & 0xF0) >> 4) + "0123456789ABCDEF".charAt(x & 0x0F);
        return res;
    }

    public static String getProtocolName(int proto) {
        // A number with no entry in the table, or a negative number, falls back to its own decimal
        // text, so the result is never null.
        String name = (String) protocolNames.get("" + proto);
        if (name == null) name = "" + proto;
        return name;
    }

    public static String formatDuration(long duration /*ms*/) {
        // Example: 3725000 ms gives sec 3725, then min 62 and sec 5, then hours 1 and min 2, so
        // the result is "1h 2m 5s". Hours are taken modulo 24, so whole days drop out, and leading
        // zero units are left off, for example "45s".
        int sec = (int) (duration / 1000);
        int min = sec/60;
        sec = sec % 60;
    	int hours = min/60;
        min = min % 60;
    	hours = hours % 24;
    	return hours > 0 ? (hours + "h " + min + "m " + sec + "s") : (min > 0 ? (min + "m " + sec + "s") : (sec + "s"));
    }
    
    // Sends a minimal HTTP request to port 80 of the host; returns "" on success, else an error message.
    public static String checkInternet(String addr) {
        // Cleared first, so a failed or skipped check never leaves a stale address behind.
        localIp = 0;
        String res = "";
        if (!checkingInternet) {
            // The error strings come from the context's resources, so without a context the check
            // cannot even report in the usual wording.
            if (Settings2.getContext() == null) {
                res = "Application context is null";
            } else {
                Resources resources = Settings2.getContext().getResources();
                checkingInternet = true;
                Socket socket = null;
                InputStream in = null;
                OutputStream out = null;

                try {
                    // An unresolved host name lands in the UnknownHostException branch, while a
                    // refused or timed-out connection lands in the IOException branch.
                    socket = new Socket(addr, 80);
                    // A host that never answers ends the check instead of holding it forever.
                    socket.setSoTimeout(10000);
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    // Host is sent as the plain address with no port, because the port is always
                    // 80.
                    String query = "GET /favicon.ico HTTP/1.0\r\n" + "Host: " + addr + "\r\n\r\n";
                    // Uses query.length() as the byte count, which matches getBytes() only while
                    // addr is single-byte text.
                    out.write(query.getBytes(), 0, query.length());
                    byte[] buf = new byte[16];
                    // Only the first four bytes are read. A reply starting with 'H' counts as
                    // success whatever the status code, so even an error page proves that the host
                    // can be reached.
                    int n = in.read(buf, 0, 4);
                    if (n == 4) {
                        if (buf[0] != 'H') {
                            res = resources.getString(R.string.internet_read_error) + " 201";
                        } else {
                            // Shows which local interface reached the host; readIntLE below yields
                            // 0 for any array shorter than four bytes.
                            byte[] localAddress = socket.getLocalAddress().getAddress();
                            if (localAddress != null)
                                localIp = NetUtil.readIntLE(localAddress);
                        }
                    } else {
                        // Fewer than four bytes, including -1 at end of stream, is reported with
                        // its own numeric suffix so it can be told apart from a wrong first byte.
                        res = resources.getString(R.string.internet_read_error) + " 200";
                    }
                }
                catch (UnknownHostException e) {
                    res = resources.getString(R.string.internet_connection_failed);
                }
                catch (IOException e) {
                    res = resources.getString(R.string.internet_error) + " 501: " + e.getMessage();
                }
                catch (Exception e) {
                    res = resources.getString(R.string.internet_error) + " 202: " + e.getMessage();
                }
                finally {
                    // Each stream and the socket is closed in its own try, so a failure closing
                    // one does not keep the others open.
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (Exception e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (Exception e) {
                        }
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    }
                    catch (Exception e) {
                    }
                }
                // Reset after the finally block. An Error escaping the try would skip this line
                // and leave later checks skipped for good.
                checkingInternet = false;
                if (logTestResults) {
                    // An empty result means success, so the log line shows OK with the local IP;
                    // otherwise it shows the error text.
                    NetUtil.log(resources.getString(R.string.testing_internet) + ": " + (res.length() == 0 ? "OK (IP=" + NetUtil.formatIpAddress(localIp) + ")" : res), LogLevel.INFO);
                }
            }
        }
        return res;
    }

    public static String bytesToString(byte[] bytes, int len) {
        String s = "";
        for (int i = 0; i < len; ++i) {
            // Each byte becomes one char with no charset decoding, so only ASCII content comes out
            // readable.
            s = s + (char) bytes[i];
        }
        return s;
    }

    public static void log(String message, LogLevel level) {
        LogManager logManager = LogManager.getInstance(Settings2.getContext());
        if (redirectLog) {
            logManager.write(level, message);
        } else {
            // Only the console path checks the level here; the redirected path passes the level on
            // to LogManager.write.
            if (logManager.isEnabled(level)) {
                int lineLength = 1000;
                // Long messages are split at the first space after lineLength characters
                while (message.length() > lineLength) {
                    // Example: a 2500-character message with no spaces prints as 1000, 1000 and
                    // 500 characters. When a space is found at or after index 1000, the line ends
                    // just before it and the space itself is dropped.
                    int n = message.indexOf(" ", lineLength);
                    int next = n + 1;
                    if (n < 0) {
                        n = lineLength;
                        next = lineLength;
                    }
                    System.out.println("-BDUN- " + message.substring(0, n));
                    message = message.substring(next);
                }
                System.out.println("-BDUN- " + message);
            }
        }
    }

    public static void assertCondition(boolean condition, String message) {
        // Failures are only logged while the service instance exists, and never throw; the
        // assertion has no other effect.
        if (!condition && BlueDUNService.instance != null) {
            log("ASSERT failure; " + message, LogLevel.WARN);
        }
    }

    public static void clearBytes(byte[] arr) {
        Arrays.fill(arr, (byte) 0);
    }

    public static void writeIntLE(byte[] arr, int offset, int value) {
        // Writes value little-endian into arr[offset] to arr[offset + 3], so offset + 3 must be
        // inside the array. 0x11223344 is stored as 44 33 22 11.
        arr[offset + 0] = (byte) (value & 0xff);
        arr[offset + 1] = (byte) ((value >> 8) & 0xff);
        arr[offset + 2] = (byte) ((value >> 16) & 0xff);
        arr[offset + 3] = (byte) (value >> 24);
    }

    public static void copyBytes(byte[] destArray, int destOffset, byte[] sourceArray, int sourceOffset, int length) {
        // Argument order here is destination first, the reverse of System.arraycopy; mixing them
        // up copies in the wrong direction.
        System.arraycopy(sourceArray, sourceOffset, destArray, destOffset, length);
    }

    public static int swapEndian(int p) {
        // Reverses all four bytes: 0x11223344 becomes 0x44332211. The final mask removes the sign
        // bits brought in by the arithmetic shift.
        return (p << 24) | ((p << 8) & 0x00FF0000) | ((p >> 8) & 0x0000FF00) | (p >> 24 & 0x000000FF);
    }

    public static int readIntLE(byte[] arr) {
        // Inverse of writeIntLE and intToBytes; only the first four bytes are read, so a longer
        // array such as a 16-byte address still yields a value.
        return arr.length >= 4 ? (arr[0] & 0xff) | ((arr[1] & 0xff) << 8) | ((arr[2] & 0xff) << 16) | ((arr[3] & 0xff) << 24) : 0;
    }

    public static String bytesToHex(byte[] data, int len) {
        // len counts bytes from index 0, and output stops at the array's end even if len is
        // larger.
        return bytesToHexRange(data, 0, len);
    }

    public static String bytesToHexRange(byte[] data, int startPos, int len) {
        if (data != null) {
            // Every byte is followed by a space, so output such as "0A FF " ends with a trailing
            // space; a null array gives "".
            StringBuilder s = new StringBuilder(data.length * 2);
            for (int i = startPos; i < startPos + len && i < data.length; ++i) {
                s.append(toHex(data[i])).append(' ');
            }
            return s.toString();
        }
        return "";
    }

    public static void logError(String message) {
        // With an activity on screen the message is shown to the user as an alert and not logged.
        // Without one it goes to the log at ERROR level with an "ERROR:" prefix.
        if (BlueDUNActivity.instance == null) {
            log("ERROR:" + message, LogLevel.ERROR);
        } else {
            BlueDUNActivity.instance.showAlert("", message);
        }
    }

    public static int swapShort(int num) {
        // Swaps the two low bytes and drops everything above them: 0x1234 becomes 0x3412, and
        // 0xAB1234 also becomes 0x3412.
        int res = (num & 0xff) << 8;
        res = res + ((num & 0xff00) >> 8);
        return res;
    }

    public static String toHexString(int n) {
        // Negative values come out as eight digits of two's complement, for example -1 gives
        // "FFFFFFFF".
        return Integer.toHexString(n).toUpperCase();
    }

    public static String formatIpAddress(int addr) {
        return "" + (addr & 0xFF) + "." + (addr >> 8 & 0xFF) + "." + (addr >> 16 & 0xFF) + "." + (addr >> 24 & 0xFF);
    }

    public static byte[] intToBytes(int value) {
        // Same byte order as writeIntLE, returned in a new 4-byte array.
        byte[] res = {(byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff), (byte) (value >> 24)};
        return res;
    }

    public static String formatCount(int count) {
        String s = "";
        // Counts below 1000, negatives included, are shown in full; from 1000 to 999999 they are
        // cut down to whole thousands, so 1500 gives "1K".
        if (count < 1000)
            s = String.valueOf(count);
        else if (count < 1000000)
            s = String.valueOf(count / 1000) + "K";
        else if (count < 10000000) {
        	// Two decimals from 1M up to 10M: 1234567 gives n 23, so "1.23M". The ".0" branch
        	// keeps the zero in 1050000, which gives n 5 and so "1.05M".
        	int n = (count % 1000000) / 10000;
        	s = n < 10 ? String.valueOf(count / 1000000) + ".0" + String.valueOf(n) + "M" : 
                    String.valueOf(count / 1000000) + "." + String.valueOf(n) + "M";
        }
        else if (count < 100000000) {
        	// One decimal from 10M up to 100M: 12345678 gives n 3, so "12.3M". Larger counts show
        	// whole millions only, so 123456789 gives "123M".
        	int n = (count % 1000000)/100000;
            s = String.valueOf(count / 1000000) + "." + String.valueOf(n) + "M";
        }
        else
            s = String.valueOf(count / 1000000) + "M";
        return s;
    }

}
