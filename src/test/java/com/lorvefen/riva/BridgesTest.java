/*
 * Checks the three bridge objects that the launched activity registers on its WebView, calling
 * them as page script would. The UDP sender must deliver one datagram per call without keeping
 * sockets open. The multicast listener must forward each datagram's bytes to the page as
 * upper-case hex until the activity pauses. The BLE listener must forward scan records the same
 * way and unregister itself once the scan period passes.
 */
package com.lorvefen.riva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.webkit.WebView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// The page's bridges, called as the page calls them on the objects that Lorvefen registered
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private ActivityController<Lorvefen> controller;
    private ShadowWebView webView;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(Lorvefen.class).setup();
        // Each test reaches the bridges through this shadow, by the names the page uses.
        webView = shadowOf((WebView) controller.get().findViewById(R.id.main_webview));
    }

    /**
     * Sends one datagram from a fresh socket bound to any free port, closed again by
     * try-with-resources.
     */
    private static void send(InetAddress to, int port, byte[] data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, to, port));
        }
    }

    @Test
    public void udpSenderSendsOneDatagram() throws Exception {
        UDPSender sender = (UDPSender) webView.getJavascriptInterface("AndroidUDPSender");
        // Port 0 lets the system pick a free loopback port, which is read back for the sender.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            receiver.setSoTimeout(5000);
            sender.send("127.0.0.1", receiver.getLocalPort(), "hello portal");
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            receiver.receive(packet);
            assertEquals("hello portal", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            // On Linux each entry in /proc/self/fd is one open descriptor, so this counts the
            // process's open files.
            int openFiles = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; i++) {
                sender.send("127.0.0.1", receiver.getLocalPort(), "each send closes its socket");
            }
            // Twenty sends that each left a socket open would exceed the margin of 10, which
            // leaves room for descriptors opened elsewhere.
            assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
        }
        // The bracket is never closed, so the host can't be parsed; the test passes only if send
        // catches the failure itself.
        sender.send("[::1", 9, "a host that can't be resolved is caught");
    }

    @Test
    public void udpListenerHandsTheGroupsDatagramsToThePageUntilPaused() throws Exception {
        UDPMulticastListener listener = (UDPMulticastListener) webView.getJavascriptInterface("AndroidUDPListener");
        InetAddress group = InetAddress.getByName("ff01::4242");
        int port;
        // Binding to port 0 and closing again finds a port that is free for the listener.
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        listener.startListening("ff01::4242", port, 60000);
        // Multicast datagrams sent before the listener joins the group are lost, so the bytes are
        // resent up to 100 times, 50 ms apart. Each pass idles the main looper so the posted page
        // call runs.
        for (int i = 0; i < 100 && !"javascript:udpCallback('00FF7A')".equals(webView.getLastLoadedUrl()); i++) {
            send(group, port, new byte[] {0x00, (byte) 0xFF, 0x7A});
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("javascript:udpCallback('00FF7A')", webView.getLastLoadedUrl());

        // Finds the listener's thread by the name it is given from group and port; get() throws if
        // there is no such thread.
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("UDPMulticastListener_ff01::4242:" + port)).findFirst().get();
        controller.pause();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Binding throws if the port is still held, so this line passes only once the listener has
        // released it.
        new DatagramSocket(port).close(); // the listener's socket is closed, so the port is free
    }

    @Test
    public void bleScanHandsScanRecordsToThePageForThePeriod() {
        BluetoothLEListener listener = (BluetoothLEListener) webView.getJavascriptInterface("AndroidBLEListener");
        ShadowBluetoothAdapter adapter = shadowOf(
                controller.get().getSystemService(BluetoothManager.class).getAdapter());
        // The argument is the scan period in milliseconds.
        listener.scanLeDevice(1000);
        assertTrue(adapter.getLeScanCallbacks().contains(listener));

        // No device, RSSI -60 and record bytes 02 01 AB, which must reach the page as '0201AB'.
        adapter.getSingleLeScanCallback().onLeScan(null, -60, new byte[] {0x02, 0x01, (byte) 0xAB});
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:bleCallback('0201AB')", webView.getLastLoadedUrl());

        // Advancing the main looper's clock by the scan period runs the delayed stop, which
        // removes the callback.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }
}
