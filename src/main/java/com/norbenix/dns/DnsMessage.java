/*
 * Decodes a raw DNS message into header fields, question entries and answer records, and formats
 * it as one line for logging. parse reads fixed-size fields through a DataInputStream while
 * keeping a matching offset into a copy of the message. Names are decoded from that copy by
 * readName, whose compression pointers count from the message start. toString labels types and
 * classes through two lookup tables filled once at class load. A read past the end of the data
 * ends parsing early and keeps what was decoded so far.
 */
package com.norbenix.dns;

import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class DnsMessage {
    /**
     * Keys are the type number as a decimal string, so typeName(28) looks up "28"; numbers not
     * listed get no label.
     */
    private static final Hashtable typeNames = new Hashtable();
    private static final Hashtable classNames = new Hashtable();
    public int response;
    public int opcode;
    public int authoritative;
    public int truncated;
    public int recursionDesired;
    public int recursionAvailable;
    public int responseCode;
    public int id;
    public int questionCount;
    public int answerCount;
    public int additionalCount;
    public int authorityCount;
    /**
     * Copy of the message alone, so index 0 is the first header byte and compression pointer
     * offsets index it directly.
     */
    public byte[] rawBytes = null;
    public DnsQuestion[] questions = null;
    public DnsAnswer[] answers = null;

    static {
        typeNames.put("1", "A: IPv4 address record");
        typeNames.put("2", "NS: Name server record");
        typeNames.put("3", "MD: Mail destination");
        typeNames.put("4", "MF: Mail forwarder");
        typeNames.put("5", "CNAME: Canonical name record");
        typeNames.put("6", "SOA: Start of [a zone of] authority record");
        typeNames.put("7", "MB: Mailbox domain name");
        typeNames.put("8", "MG: Mail group member");
        typeNames.put("9", "MR: Mail rename domain name");
        typeNames.put("10", "NULL: Null RR");
        typeNames.put("11", "WKS: Well known service");
        typeNames.put("12", "PTR: Pointer record");
        typeNames.put("13", "HINFO: Host information");
        typeNames.put("14", "MINFO: Mailbox or mail list information");
        typeNames.put("15", "MX: Mail exchange record");
        typeNames.put("16", "TXT: Text record");
        typeNames.put("17", "RP: Responsible person");
        typeNames.put("18", "AFSDB: AFS database record");
        typeNames.put("24", "SIG: Signature");
        typeNames.put("25", "KEY: Key record");
        typeNames.put("28", "AAAA: IPv6\u00a0address record");
        typeNames.put("29", "LOC: Location record");
        typeNames.put("33", "SRV: Service locator");
        typeNames.put("35", "NAPTR: Naming Authority Pointer");
        typeNames.put("36", "KX: Key eXchanger record");
        typeNames.put("37", "CERT: Certificate record");
        typeNames.put("39", "DNAME: Delegation Name");
        typeNames.put("42", "APL: Address Prefix List");
        typeNames.put("43", "DS: Delegation signer");
        typeNames.put("44", "SSHFP: SSH Public Key Fingerprint");
        typeNames.put("45", "IPSECKEY: IPsec Key");
        typeNames.put("46", "RRSIG: DNSSEC signature");
        typeNames.put("47", "NSEC: Next-Secure record");
        typeNames.put("48", "DNSKEY: DNS Key record");
        typeNames.put("49", "DHCID: DHCP identifier");
        typeNames.put("50", "NSEC3: NSEC record version 3");
        typeNames.put("51", "NSEC3PARAM: NSEC3 parameters");
        typeNames.put("52", "TLSA: TLSA certificate association");
        typeNames.put("55", "HIP: Host Identity Protocol");
        typeNames.put("99", "SPF: Sender Policy Framework");
        typeNames.put("249", "TKEY: Secret key record");
        typeNames.put("250", "TSIG: Transaction Signature");
        typeNames.put("252", "AXFR: Transfer of an entire zone");
        typeNames.put("253", "MAILB: Mailbox-related records");
        typeNames.put("254", "MAILA: Mail agent RRs");
        typeNames.put("255", "*: All records");
        typeNames.put("257", "CAA: Certification Authority Authorization");
        typeNames.put("32768", "TA: DNSSEC Trust Authorities");
        typeNames.put("32769", "DLV: DNSSEC Lookaside Validation record");
        classNames.put("1", "IN: Internet");
        classNames.put("2", "CS: CSNET");
        classNames.put("3", "CH: CHAOS");
        classNames.put("4", "HS: Hesiod");
        classNames.put("255", "*: Any class");
    }

    public static DnsMessage parse(PacketBuffer packetBuffer) {
        DnsMessage message = new DnsMessage();
        try {
            // The copy takes only packetBuffer.length bytes from packetBuffer.offset, leaving out
            // anything before the message in the shared array.
            message.rawBytes = new byte[packetBuffer.length];
            NetUtil.copyBytes(message.rawBytes, 0, packetBuffer.data, packetBuffer.offset, packetBuffer.length);
            // The stream reads the whole backing array, so it must be advanced past offset to
            // reach the header; from then on it and the offset variable below move in step.
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packetBuffer.data));
            if (packetBuffer.offset > 0) {
                inputStream.skip(packetBuffer.offset);
            }
            message.id = inputStream.readUnsignedShort();
            // Example: a first flags byte of 0x81 gives response 1, opcode 0, authoritative 0,
            // truncated 0 and recursionDesired 1.
            int flags = inputStream.readUnsignedByte();
            message.response = (flags & 128) >> 7;
            message.opcode = (flags >> 3) & 15;
            message.authoritative = (flags & 4) >> 2;
            message.truncated = (flags & 2) >> 1;
            message.recursionDesired = flags & 1;
            // Only the top bit and the low four bits are read; a value of 0x83 gives
            // recursionAvailable 1 and responseCode 3.
            int flags2 = inputStream.readUnsignedByte();
            message.recursionAvailable = (flags2 & 128) >> 7;
            message.responseCode = flags2 & 15;
            message.questionCount = inputStream.readUnsignedShort();
            message.answerCount = inputStream.readUnsignedShort();
            message.authorityCount = inputStream.readUnsignedShort();
            message.additionalCount = inputStream.readUnsignedShort();
            // Arrays are sized from the header counts; authority and additional records are
            // counted but not decoded.
            message.questions = new DnsQuestion[message.questionCount];
            message.answers = new DnsAnswer[message.answerCount];
            // Position in rawBytes of the first question, just past the 12-byte header.
            int offset = 12;
            for (int i = 0; i < message.questionCount; i++) {
                message.questions[i] = new DnsQuestion(message);
                // The name is decoded from rawBytes, then the stream skips the same number of
                // bytes so both positions agree before type and class are read.
                DnsName questionName = readName(message.rawBytes, offset);
                inputStream.skipBytes(questionName.byteLength);
                message.questions[i].name = questionName.name;
                message.questions[i].type = inputStream.readUnsignedShort();
                message.questions[i].dnsClass = inputStream.readUnsignedShort();
                // Each question is a name plus two 16-bit fields; a name encoded as 1 'a' 1 'b' 0
                // takes 5 bytes, so offset moves from 12 to 21.
                offset = offset + questionName.byteLength + 4;
            }
            for (int j = 0; j < message.answerCount; j++) {
                message.answers[j] = new DnsAnswer(message);
                DnsName answerName = readName(message.rawBytes, offset);
                inputStream.skipBytes(answerName.byteLength);
                message.answers[j].name = answerName.name;
                message.answers[j].type = inputStream.readUnsignedShort();
                message.answers[j].dnsClass = inputStream.readUnsignedShort();
                message.answers[j].ttl = inputStream.readInt();
                message.answers[j].dataLength = inputStream.readUnsignedShort();
                // Record data starts after the name and 10 fixed bytes: type 2, class 2, TTL 4,
                // data length 2.
                int dataOffset = answerName.byteLength + 10 + offset;
                int dataLength = message.answers[j].dataLength;
                // Four-byte A data is read as one int and stored as NetUtil.toHexString of it; an
                // A record of any other length falls through to the text case.
                if (message.answers[j].type == 1 && dataLength == 4) {
                    message.answers[j].value = NetUtil.toHexString(inputStream.readInt());
                } else {
                    if (message.answers[j].type == 28 && dataLength == 16) {
                        // Sixteen-byte AAAA data is eight 16-bit groups joined by ':'; a zero
                        // group adds no digits, so empty groups show as adjacent colons while the
                        // count stays seven.
                        for (int group = 0; group < 8; group++) {
                            if (group > 0) {
                                message.answers[j].value = message.answers[j].value + ":";
                            }
                            int groupValue = inputStream.readUnsignedShort();
                            if (groupValue != 0) {
                                message.answers[j].value = message.answers[j].value + NetUtil.toHexString(groupValue);
                            }
                        }
                    } else if (message.answers[j].type == 5) {
                        // CNAME data is itself an encoded name, so it goes through readName at
                        // dataOffset, which can follow pointers into earlier parts of the message.
                        message.answers[j].value = readName(message.rawBytes, dataOffset).name;
                        inputStream.skipBytes(dataLength);
                    } else {
                        // Any other record, including A or AAAA with unexpected lengths, keeps its
                        // raw data bytes decoded as US-ASCII; the stream then skips them.
                        message.answers[j].value = new String(message.rawBytes, dataOffset, dataLength, "US-ASCII");
                        inputStream.skipBytes(dataLength);
                    }
                }
                // The next record begins right after this one's data, whichever branch read it.
                offset = dataOffset + dataLength;
            }
            return message;
        } catch (IOException | IndexOutOfBoundsException e) {
        }
        // Reached after an IOException or IndexOutOfBoundsException, with the slots not yet filled
        // left null and earlier ones kept.
        return message;
    }

    /**
     * Decodes the name beginning at start and reports how many bytes it occupies there; after a
     * pointer the name continues elsewhere, but only the two pointer bytes count.
     */
    private static DnsName readName(byte[] bytes, int start) {
        DnsName dnsName = new DnsName();
        dnsName.byteLength = start;
        int labelLength = 0;
        int position = start;
        // A start outside the array leaves labelLength 0, giving an empty name with byteLength 0.
        if (start >= 0 && start < bytes.length) {
            labelLength = bytes[start] & 255;
            position = start + 1;
        }
        while (labelLength > 0) {
            // A length byte with its top two bits set is a pointer.
            if (labelLength >= 192) {
                // compression pointer: its low six bits and the next byte hold the offset of the
                // rest of the name, which always lies before the start of this name
                if (position < bytes.length) {
                    int target = ((labelLength & 63) << 8) | (bytes[position] & 255);
                    // Only pointers to earlier offsets are followed, so each recursive call starts
                    // lower and the recursion ends; a pointer to itself or forward is dropped.
                    if (target < start) {
                        dnsName.name = dnsName.name + '.' + readName(bytes, target).name;
                    }
                }
                // Steps past the pointer's second byte; a pointer always ends the name.
                position++;
                break;
            }
            // A label running past the array ends the name, counting every remaining byte as
            // consumed.
            if (position + labelLength > bytes.length) {
                position = bytes.length;
                break;
            }
            try {
                dnsName.name = dnsName.name + '.' + new String(bytes, position, labelLength, "US-ASCII");
            } catch (Exception e) {
            }
            // Index of the next length byte; reaching the array end stops the loop as if a zero
            // byte were there.
            int next = labelLength + position;
            if (next >= bytes.length) {
                position = next;
                break;
            }
            labelLength = bytes[next] & 255;
            position = next + 1;
        }
        // Example: at 30 the bytes 1 'x' 0xC0 0x0C, with "www" encoded at 12, give name "x.www"
        // and byteLength 4, since the label takes 2 bytes and the pointer 2.
        dnsName.byteLength = position - dnsName.byteLength;
        // Every label was added with a leading '.', so the first character is dropped; a root name
        // of one zero byte stays "" with byteLength 1.
        if (dnsName.name.length() > 0) {
            dnsName.name = dnsName.name.substring(1);
        }
        return dnsName;
    }

    /**
     * Returns " (label)" for a listed type and "" otherwise, so toString can append it in every
     * case.
     */
    private static String typeName(int type) {
        String str = (String) typeNames.get("" + type);
        return str != null ? " (" + str + ")" : "";
    }

    private static String className(int dnsClass) {
        String str = (String) classNames.get("" + dnsClass);
        return str != null ? " (" + str + ")" : "";
    }

    @Override
    public final String toString() {
        // Opcodes 0, 1 and 2 get names and any other shows "-"; response codes above 5 likewise
        // show "-" below.
        String str = "ID=" + this.id + ", QDCOUNT=" + this.questionCount + ", ANCOUNT=" + this.answerCount + ", NSCOUNT=" + this.authorityCount + ", ARCOUNT=" + this.additionalCount + " Flags[QR=" + this.response + "(" + (this.response == 0 ? "req" : "resp") + ");OPCODE=" + this.opcode + "(" + (this.opcode == 0 ? "query" : this.opcode == 1 ? "iquery" : this.opcode == 2 ? "status" : "-") + ");AA=" + this.authoritative + ";TC=" + this.truncated + ";RD=" + this.recursionDesired + ";RA=" + this.recursionAvailable + ";RCODE=" + this.responseCode + "(";
        switch (this.responseCode) {
            case 0:
                str = str + "ok";
                break;
            case 1:
                str = str + "format error";
                break;
            case 2:
                str = str + "server failure";
                break;
            case 3:
                str = str + "name error";
                break;
            case 4:
                str = str + "not implemented";
                break;
            case 5:
                str = str + "refused";
                break;
            default:
                str = str + '-';
                break;
        }
        String result = str + ")]";
        // A message cut short leaves its unread slots, or whole arrays, null.
        for (int i = 0; this.questions != null && i < this.questionCount && this.questions[i] != null; i++) {
            result = result + " QUERY(" + (i + 1) + ")=[NAME=" + this.questions[i].name + ", TYPE=" + this.questions[i].type + typeName(this.questions[i].type) + ", CLASS=" + this.questions[i].dnsClass + className(this.questions[i].dnsClass) + "]";
        }
        for (int i = 0; this.answers != null && i < this.answerCount && this.answers[i] != null; i++) {
            result = result + " ANSWER(" + (i + 1) + ")=[NAME=" + this.answers[i].name + ", TYPE=" + this.answers[i].type + typeName(this.answers[i].type) + ", CLASS=" + this.answers[i].dnsClass + className(this.answers[i].dnsClass) + ", TTL=" + this.answers[i].ttl + ", VALUE=" + this.answers[i].value + "]";
        }
        return result;
    }
}
