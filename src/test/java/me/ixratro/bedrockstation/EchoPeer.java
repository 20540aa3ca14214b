package me.ixratro.bedrockstation;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/** The remote server of RelayTest, run on its test host: answers each datagram with "<what came> from <its port>". */
public class EchoPeer {
    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
        // 65536 bytes holds any UDP payload, so no datagram is cut short.
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // The sender's port lets RelayTest tell which relay socket a datagram came through.
            String answer = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8) + " from " + packet.getPort();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
        }
    }
}
