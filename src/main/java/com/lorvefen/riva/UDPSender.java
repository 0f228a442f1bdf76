package com.lorvefen.riva;

import android.webkit.JavascriptInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

public class UDPSender {

    @JavascriptInterface
    public static void send(String host, int port, String msg) {
        DatagramSocket clientSocket = null;
        try {
            // Get the internet address of the specified host
            InetAddress address = Inet4Address.getByName(host);

            // Initialize a datagram packet with data and address
            clientSocket = new DatagramSocket();
            // Android's default charset is UTF-8.
            byte[] sendData = msg.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, port);
            // Send datagram packet to the network
            clientSocket.send(sendPacket);
        } catch (Exception e) {
            // Failures are only logged, and the page gets no signal.
            e.printStackTrace();
        } finally {
            if (clientSocket != null) {
                clientSocket.close();
            }
        }
    }
}
