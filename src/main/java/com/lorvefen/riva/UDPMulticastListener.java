/*
 * Receives UDP multicast datagrams on a background thread for a period set by the JavaScript
 * caller. Each payload goes to the activity's handler as a hex string under "udpMessage".
 * startListening records the group and port, schedules the flag to clear after the period, and
 * starts a thread that runs run(). keepRunning is shared between the threads; stopListening or the
 * timer clears it, and the loop exits within about a second.
 */
package com.lorvefen.riva;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class UDPMulticastListener implements Runnable {

    private String host;
    private int port;
    private Handler activityHandler;
    private volatile boolean keepRunning;
    /**
     * Bound to the thread that constructs the listener, so the timer posted from a JavaScript
     * bridge thread runs on that thread's Looper.
     */
    final private Handler mHandler = new Handler();

    public UDPMulticastListener(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    @JavascriptInterface
    public void startListening(String host, int port, int listenPeriod) {
        this.host = host;
        this.port = port;
        // A second call overwrites host and port and starts another thread; any earlier timer
        // still clears the shared flag, which stops every running loop.
        this.keepRunning = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                keepRunning = false;
            }
        }, listenPeriod);

        Thread t = new Thread(this, "UDPMulticastListener_" + host + ":" + port);
        t.start();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        MulticastSocket mcs = null;
        try {
            // Datagrams longer than 4096 bytes are truncated to the buffer size.
            byte[] receiveData = new byte[4096];
            DatagramPacket receivePacket = new DatagramPacket(receiveData,
                    receiveData.length);

            // Join the multicast group
            mcs = new MulticastSocket(this.port);
            mcs.joinGroup(InetAddress.getByName(this.host));
            // Wake up each second to see whether listening was stopped
            mcs.setSoTimeout(1000);

            // Receive packets until listening is stopped
            while(keepRunning) {
                try {
                    mcs.receive(receivePacket);
                } catch (SocketTimeoutException e) {
                    // A timeout only loops back to check keepRunning again.
                    continue;
                }
                callHandler(Converter.bytesToHex(receiveData, receivePacket.getLength()));
                // receive shrinks the packet length to the last datagram's size; without this
                // reset, a 10-byte datagram would cap every later receive at 10 bytes.
                receivePacket.setLength(receiveData.length);
            }

        } catch (Exception e) {
            // Failures such as an unresolvable group end the thread; finally still closes the
            // socket.
            e.printStackTrace();
        } finally {
            if (mcs != null) {
                mcs.close();
            }
        }

    }

    @JavascriptInterface
    public void stopListening() {
        keepRunning = false;
    }

    private void callHandler(String udpMessage) {
        Message msg = activityHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("udpMessage", udpMessage);
        msg.setData(bundle);
        activityHandler.sendMessage(msg);
    }
}
