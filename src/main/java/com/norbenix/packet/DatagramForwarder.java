/*
 * Passes one received datagram back to the local peer on its own thread. It takes a packet from
 * the relay's queue, hands its bytes to DnsRelay.sendUdp addressed from the relay's remote
 * endpoint to the local peer, and adds its length to IpLayer.bytesTransferred. After a datagram
 * arriving from port 53 it also removes the relay's session.
 */
package com.norbenix.packet;

import com.norbenix.dns.DnsMessage;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;

import java.net.DatagramPacket;

final class DatagramForwarder implements Runnable {
    final UdpRelayThread relay;

    DatagramForwarder(UdpRelayThread relay) {
        this.relay = relay;
    }

    @Override
    public final void run() {
        try {
            DatagramPacket datagramPacket = (DatagramPacket) relay.packetQueue.dequeue();
            if (datagramPacket != null) {
                PacketBuffer buf = new PacketBuffer(datagramPacket.getLength());
                buf.data = datagramPacket.getData();
                int remoteIp = NetUtil.readIntLE(datagramPacket.getAddress().getAddress());

                if (NetUtil.logTestResults) {
                    relay.log("received datagram from "
                                    + NetUtil.formatIpAddress(remoteIp) + ":"
                                    + datagramPacket.getPort()
                                    + " data=" + NetUtil.bytesToHex(buf.data, buf.length)
                            , LogLevel.DEBUG);
                }

                // The remote IP and the sender's port go first because sendUdp puts those in the
                // source fields, and the local peer's address and port in the destination fields.
                DnsRelay.sendUdp(buf
                        , relay.endpoint.remoteIp
                        , NetUtil.swapShort(datagramPacket.getPort())
                        , IpcpHandler.localIpAddress
                        , relay.endpoint.localPort
                );

                // Resets the counter 4096 below Integer.MAX_VALUE, so adding one datagram, at most
                // 1400 bytes from the relay's receive buffer, cannot overflow it.
                if (IpLayer.bytesTransferred > 2147479551) {
                    IpLayer.bytesTransferred = 0;
                }
                IpLayer.bytesTransferred += datagramPacket.getLength();
                if (datagramPacket.getPort() == DnsRelay.DNS_PORT) {
                    if (NetUtil.logTestResults) {
                        DnsMessage dnsInfo = DnsMessage.parse(buf);
                        relay.log("received IP from DNS: " + dnsInfo.toString(), LogLevel.INFO);
                    }
                    SessionTable.removeSession(relay.endpoint);
                }
            }
        } catch (Exception e) {
            if (NetUtil.logTestResults) {
                relay.log("forward datagram error: " + e.getMessage(), LogLevel.ERROR);
            }
        }
    }
}
