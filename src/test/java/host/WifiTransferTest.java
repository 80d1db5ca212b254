/*
 * Runs the app's Wi-Fi file transfer against the simulated device over local sockets in real time,
 * which is why results are polled in 20 ms waits rather than read at once. The helpers connect and
 * poll until the link or an expected line appears. receiver() reaches the live file receiver, so a
 * test can change its state or feed its TCP and UDP listeners directly. The tests cover TCP and
 * UDP downloads with lost data, cancel and delete, a silent device, a refused server, a cancelled
 * network request, and frame assembly from split and joined reads.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import app.model.BleDevice;
import app.protocol.DeviceConnection;
import app.protocol.FileReceiver;
import app.transport.TcpConnection;
import app.transport.WifiUdpTransport;
import core.ConnectionManager;

public class WifiTransferTest extends AppTest {
    /**
     * Settings for a device with feature 22 and a TCP hotspot that holds two recordings: a.opus of
     * 3000 bytes and b.opus of 9000.
     */
    static final String TCP = "{\"features\": [22], \"wifi\": \"tcp\", \"recordings\": [{\"sn\": 1, \"name\": \"a.opus\", \"size\": 3000}, "
            + "{\"sn\": 2, \"name\": \"b.opus\", \"size\": 9000}]}";
    /**
     * Same recordings with no features and a UDP hotspot; replace swaps every "tcp", and the wifi
     * value is the only one in the text.
     */
    static final String UDP = TCP.replace("[22]", "[]").replace("tcp", "udp");

    /** Connects, lets the device open its hotspot and waits until the link is up. */
    private List<String> connectWifi(String settings) throws Exception {
        List<String> lines = connect(settings);
        lines.addAll(run("wait 1000"));
        // Gives the link up to 100 further waits of 20 ms, about 2 s after the first second, and
        // stops early once CONNECTED shows up; if it never does, the lines come back anyway and
        // the caller's asserts must catch it.
        for (int i = 0; i < 100 && !lines.contains("event {type=wifiStatus, status=CONNECTED}"); i++) {
            lines.addAll(run("wait 20"));
        }
        return lines;
    }

    private FileReceiver receiver() {
        // Goes through the ConnectionManager singleton, so changes made to the returned receiver
        // act on the running connection.
        DeviceConnection connection = ((ConnectionManager) ConnectionManager.getInstance().connections)
                .findConnection(new BleDevice(this.dart.device.device, 0, null));
        return connection.fileReceiver;
    }

    /** Waits in steps until the line shows up, as Wi-Fi runs in real time. */
    private List<String> until(String expected, String... lines) throws Exception {
        List<String> out = run(lines);
        // Polls up to 200 times 20 ms, about 4 s, and returns as soon as any line contains the
        // text; on timeout it returns what it has, so the asserts after it report the failure.
        for (int i = 0; i < 200 && out.stream().noneMatch(line -> line.contains(expected)); i++) {
            out.addAll(run("wait 20"));
        }
        return out;
    }

    @Test
    public void tcpHotspotCarriesDownloadsCancelAndDelete() throws Exception {
        List<String> lines = connectWifi(TCP);
        // The lines after OPENED must come in this order: hotspot details, then CONNECTING, then
        // CONNECTED.
        int opened = lines.indexOf("event {type=wifiStatus, status=OPENED}");
        assertTrue(lines.get(opened + 1).startsWith("event {type=wifiOpened, serverIp=127.0.0.1, serverPort="));
        assertTrue(lines.get(opened + 1).endsWith(", ssid=Recorder-AP, password=recorder123}"));
        assertEquals("event {type=wifiStatus, status=CONNECTING}", lines.get(opened + 2));
        assertEquals("event {type=wifiStatus, status=CONNECTED}", lines.get(opened + 3));
        run("getFileList", "wait 100");
        // With dropOnce set, the filect request for a.opus is sent twice, as counted below, yet
        // progress still reports each of the 3 packets once.
        this.dart.device.dropOnce = 1;
        lines = until("fileDownloadAllComplete", "downloadFile {\"sn\": 1, \"useWifi\": true}");
        assertEquals(List.of("downloadFile -> success null",
                "event {type=fileDownloadProgress, fileSN=1, totalPackets=3, currentPacket=1, transport=wifi}",
                "event {type=fileDownloadProgress, fileSN=1, totalPackets=3, currentPacket=2, transport=wifi}",
                "event {type=fileDownloadProgress, fileSN=1, totalPackets=3, currentPacket=3, transport=wifi}",
                "event {type=fileDownloadAllComplete}"), lines);
        assertEquals(2, this.dart.device.received.stream().filter(text -> text.equals("*APP#filect#0#1#1#0#0#")).count());
        assertHas(until("fileDeleted", "deleteFile {\"sn\": 1, \"name\": \"a.opus\"}"), "event {type=fileDeleted, success=true, sn=1, name=a.opus}");
        // A cancel 20 ms into the b.opus download must bring the link to STOPPED and send the
        // filecmd request checked next.
        lines = until("STOPPED", "downloadFile {\"sn\": 2, \"useWifi\": true}", "wait 20", "cancelDownload");
        assertTrue(this.dart.device.received.contains("*APP#filecmd#0#"));
        lines.addAll(run("wait 1000"));
        // Only lines after the cancel reply are checked, with an extra second of waiting, so a
        // late progress event would show up here.
        assertLacks(lines.subList(lines.indexOf("cancelDownload -> success null") + 1, lines.size()), "fileDownloadProgress");
    }

    @Test
    public void silentDeleteAndTheDeviceClosingTheLinkAreReported() throws Exception {
        connectWifi(TCP);
        receiver().useWifi = true;
        // With the device silent, the delete gets no answer, and after 3 s the app reports it as
        // failed.
        this.dart.device.silent = true;
        assertEquals(List.of("deleteFile -> success null", "event {type=fileDeleted, success=false, sn=1, name=a.opus}"),
                run("deleteFile {\"sn\": 1, \"name\": \"a.opus\"}", "wait 3000"));
        // The device closes the link itself, and polling then waits for the STOPPED status.
        this.dart.device.closeWifi(false);
        assertHas(until("STOPPED"), "event {type=wifiStatus, status=STOPPED}");
        // The device's later wifi message with 0 yields the STOPPED status once more, within 10
        // ms.
        this.dart.device.notify("*DEV#wifi#0#");
        assertEquals(List.of("event {type=wifiStatus, status=STOPPED}"), run("wait 10"));
    }

    @Test
    public void udpHotspotAsksForALostPacketAgain() throws Exception {
        assertHas(connectWifi(UDP), "event {type=wifiStatus, status=CONNECTED}");
        run("getFileList", "wait 100");
        // With dropOnce 2, one packet goes missing and the app must ask for it again, seen below
        // as an opusfile request; progress still shows three lines, not four.
        this.dart.device.dropOnce = 2;
        List<String> lines = until("fileDownloadAllComplete", "downloadFile {\"sn\": 1, \"useWifi\": true}");
        assertEquals(3, count(lines, "transport=wifi"));
        assertTrue(this.dart.device.received.contains("*APP#opusfile#2#1#2#0#0#"));
        assertHas(until("fileDeleted", "deleteFile {\"sn\": 2, \"name\": \"b.opus\"}"), "event {type=fileDeleted, success=true, sn=2, name=b.opus}");
    }

    @Test
    public void aRefusedServerGivesAConnectErrorAfterThreeAttempts() throws Exception {
        // Connects by hand rather than through connectWifi, because the refused server never
        // brings the link up.
        start(TCP);
        this.dart.device.refuseWifi = true;
        run("init", "startScan", "grant", "wait 100", "connect {\"deviceId\": \"C0:DE:00:00:00:01\"}");
        // After three failed attempts, each logged with its number out of 3, the app gives up with
        // one fileError event.
        assertHas(until("fileError", "wait 1000"), "event {type=fileError, error=wifi connect failed}");
        for (int attempt = 1; attempt <= 3; attempt++) {
            String text = "wifi connect server failed on attempt " + attempt + "/3";
            assertTrue(text, logged(text));
        }
    }

    @Test
    public void aCancelledNetworkRequestIsReported() throws Exception {
        start(TCP);
        // The 550 ms wait lets the app register its network request before every registered
        // callback is told the network is unavailable.
        run("init", "startScan", "grant", "wait 100", "connect {\"deviceId\": \"C0:DE:00:00:00:01\"}", "wait 550");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onUnavailable();
        }
        // onUnavailable leads to exactly one CANCELLED status within 10 ms.
        assertEquals(List.of("event {type=wifiStatus, status=CANCELLED}"), run("wait 10"));
    }

    private static boolean logged(String text) {
        // Matches whole messages under the NvEasyBle tag only; a message under another tag, or
        // with extra text, is not found.
        return ShadowLog.getLogsForTag("NvEasyBle").stream().anyMatch(log -> text.equals(log.msg));
    }

    @Test
    public void framesAreAssembledAcrossSplitAndJoinedReads() throws Exception {
        connect(TCP);
        FileReceiver receiver = receiver();
        receiver.downloadQueue.clear();
        // The local server and client socket exist only for the try block; the TcpConnection under
        // test points at the server's port on network 3 and reports to the receiver's connect
        // listener.
        try (ServerSocket server = new ServerSocket(0); Socket peer = new Socket("127.0.0.1", server.getLocalPort())) {
            TcpConnection tcp = new TcpConnection(ShadowNetwork.newInstance(3), "127.0.0.1", server.getLocalPort(), receiver.wifiManager.connectListener);
            // One read holds a whole filecmd frame, a whole delfile frame and the first bytes of a
            // third frame.
            byte[] joined = "*DEV#filecmd#1#*DEV#delfile#0#5#e.opus#*DEV#fil".getBytes();
            tcp.onReceived(joined, joined.length);
            // Both complete frames act at once: filecmd 1 gives CONNECTED, and delfile with 0 for
            // sn 5 reports a successful delete.
            assertEquals(List.of("event {type=wifiStatus, status=CONNECTED}", "event {type=fileDeleted, success=true, sn=5, name=e.opus}"), run("wait 10"));
            byte[] rest = "ecmd#1#*DEV#delfile#0#6#".getBytes();
            // The rest completes the split filecmd, giving CONNECTED again, and starts a delfile
            // for sn 6 that lacks its name, so no delete event comes yet.
            tcp.onReceived(rest, rest.length);
            assertEquals(List.of("event {type=wifiStatus, status=CONNECTED}"), run("wait 10"));
            // These last bytes complete the held frame, so the delete for sn 6 is reported now.
            tcp.onReceived("f.opus#".getBytes(), 7);
            assertEquals(List.of("event {type=fileDeleted, success=true, sn=6, name=f.opus}"), run("wait 10"));
        }
        int port;
        // Binding port 0 makes the system pick a free UDP port, which is then released for the
        // transport.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // A host that is not a valid address makes the constructor throw UnknownHostException.
        assertThrows(UnknownHostException.class, () -> new WifiUdpTransport(ShadowNetwork.newInstance(4), "[::1", 9, port, receiver.wifiManager.dataListener));
        WifiUdpTransport udp = new WifiUdpTransport(ShadowNetwork.newInstance(4), "127.0.0.1", 9, port, receiver.wifiManager.dataListener);
        byte[] head = "*DEV#opusfile#1#1#1#4#0#ab".getBytes();
        udp.onReceived(head, head.length);
        // The count covers every byte read so far, header included: 24 header bytes plus "ab" make
        // 26.
        assertEquals(26, udp.receivedBytes);
        // The 2 payload bytes held plus these 3 make 5, more than the 4 in the header, so the data
        // is dropped, the count goes back to 0 and an error is logged.
        udp.onReceived("cde".getBytes(), 3);
        assertEquals(0, udp.receivedBytes);
        assertTrue(logged("wifi data wrong!"));
        udp.onReceived(head, head.length);
        // This time 2 plus 2 make exactly 4, so the packet is passed on, and with the download
        // queue cleared the receiver logs that it ignores the data because it is stopped.
        udp.onReceived("cd".getBytes(), 2);
        run("wait 10");
        assertTrue(logged("ignore data because stopped"));
    }
}
