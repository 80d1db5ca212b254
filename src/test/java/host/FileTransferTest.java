/*
 * Checks listing, downloading, cancelling and deleting recordings. It works first through script
 * lines against the FILES list, then by feeding hand-built packets straight into the connection's
 * FileReceiver. The device can corrupt its next packet or go silent, which lets the tests reach
 * the retry and timeout paths.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import app.model.BleDevice;
import app.protocol.DeviceConnection;
import app.protocol.FileReceiver;
import core.ConnectionManager;
import model.DownloadRequest;

public class FileTransferTest extends AppTest {
    /**
     * Four recordings of different sizes; only sn 1 sets a scene, so the others are listed with
     * scene 0.
     */
    static final String FILES = "{\"recordings\": [{\"sn\": 1, \"name\": \"a.opus\", \"size\": 3000, \"scene\": 2}, "
            + "{\"sn\": 2, \"name\": \"b.opus\", \"size\": 1500}, {\"sn\": 3, \"name\": \"c.opus\", \"size\": 20000}, "
            + "{\"sn\": 4, \"name\": \"d.opus\", \"size\": 10}]}";

    @Test
    public void fileListIsPagedAndABadPacketIsAskedAgain() throws Exception {
        connect(FILES);
        // corruptNext spoils one packet, so the app has to ask for the same page again before it
        // moves on.
        this.dart.device.corruptNext = true;
        List<String> lines = run("getFileList", "wait 100");
        assertEquals(List.of("getFileList -> success null", "event {type=fileList, files=["
                + "{sn=1, name=a.opus, size=3000, scene=2, frameSize=40, startTime=1700003600, endTime=1700004200}, "
                + "{sn=2, name=b.opus, size=1500, scene=0, frameSize=40, startTime=1700007200, endTime=1700007800}, "
                + "{sn=3, name=c.opus, size=20000, scene=0, frameSize=40, startTime=1700010800, endTime=1700011400}, "
                + "{sn=4, name=d.opus, size=10, scene=0, frameSize=40, startTime=1700014400, endTime=1700015000}]}"), lines);
        List<String> sent = this.dart.device.received;
        int first = sent.indexOf("*APP#listreq#0#1#");
        // The page 1 request is followed by a changed retry of it after the bad packet, then by
        // page 2, then by a 0#0 request.
        assertEquals(List.of("*APP#listreq#0#1#", "*APP#listreq#1#1#", "*APP#listreq#0#2#", "*APP#listreq#0#0#"), sent.subList(first, first + 4));
    }

    @Test
    public void aSilentDeviceGivesListAndFileTimeouts() throws Exception {
        connect(FILES);
        run("getFileList", "wait 100");
        // silent makes the device stop answering. Each 5000 ms wait lets a request's timer run
        // out, and the list request and the file request give different errors.
        this.dart.device.silent = true;
        assertEquals(List.of("event {type=fileError, error=files list request timeout}"), run("getFileList", "wait 5000").subList(1, 2));
        assertEquals(List.of("downloadFile -> success null", "event {type=fileError, error=files request timeout}"),
                run("downloadFile {\"sn\": 1}", "wait 5000"));
    }

    @Test
    public void downloadFileFetchesEveryPacketOverBle() throws Exception {
        connect(FILES);
        // Without sn the call is rejected. With sn but before any getFileList, the app knows no
        // files and reports this as an event.
        assertEquals(List.of("downloadFile -> error INVALID_ARGS: sn required", "downloadFile -> success null",
                "event {type=fileError, error=No downloadable files on the device}"), run("downloadFile", "downloadFile {\"sn\": 1}"));
        run("getFileList", "wait 100");
        // The 3000 bytes arrive in three packets, each reported once with transport ble, followed
        // by one completion event.
        assertEquals(List.of("downloadFile -> success null",
                "event {type=fileDownloadProgress, fileSN=1, totalPackets=3, currentPacket=1, transport=ble}",
                "event {type=fileDownloadProgress, fileSN=1, totalPackets=3, currentPacket=2, transport=ble}",
                "event {type=fileDownloadProgress, fileSN=1, totalPackets=3, currentPacket=3, transport=ble}",
                "event {type=fileDownloadAllComplete}"), run("downloadFile {\"sn\": 1}", "wait 200"));
        this.dart.device.corruptNext = true;
        List<String> lines = run("downloadFile {\"sn\": 2, \"autoDelete\": true}", "wait 200");
        // The corrupted packet is fetched again, but its progress is reported only once.
        assertEquals(1, count(lines, "currentPacket=1"));
        assertHas(lines, "fileDownloadAllComplete");
        // autoDelete makes the app send an opusfile frame for sn 2, and the device drops that
        // recording.
        assertTrue(this.dart.device.received.contains("*APP#opusfile#1#2#1#1#0#"));
        assertNull(this.dart.device.recordings.stream().filter(file -> file.optInt("sn") == 2).findAny().orElse(null));
    }

    @Test
    public void cancelDownloadStopsTheTransfer() throws Exception {
        connect(FILES);
        run("getFileList", "wait 100");
        // File 3 is large enough to still be transferring after 50 ms, so the cancel interrupts a
        // live transfer.
        assertHas(run("downloadFile {\"sn\": 3}", "wait 50"), "currentPacket=2");
        List<String> lines = run("cancelDownload", "wait 1000");
        assertEquals(List.of("cancelDownload -> success null"), lines);
        // At the default protocol version of 20, cancelling sends no filecmd frame, and nothing
        // more is printed during the next second.
        assertTrue(this.dart.device.received.stream().noneMatch(text -> text.startsWith("*APP#filecmd#")));
        ((ConnectionManager) ConnectionManager.getInstance().connections)
                .findConnection(new BleDevice(this.dart.device.device, 0, null)).device.protocolVersion = 22;
        run("downloadFile {\"sn\": 3}", "wait 50");
        assertEquals(List.of("cancelDownload -> success null"), run("cancelDownload", "wait 1000"));
        // At version 22, the same cancel also sends filecmd 0 to the device.
        assertTrue(this.dart.device.received.contains("*APP#filecmd#0#"));
    }

    @Test
    public void deleteFileRemovesTheRecording() throws Exception {
        connect(FILES);
        // sn is required, and an empty name counts as a missing one.
        assertEquals(List.of("deleteFile -> error INVALID_ARGS: sn required", "deleteFile -> error PLUGIN_ERROR: fileName is null!"),
                run("deleteFile {\"name\": \"a.opus\"}", "deleteFile {\"sn\": 1, \"name\": \"\"}"));
        assertEquals(List.of("deleteFile -> success null", "event {type=fileDeleted, success=true, sn=1, name=a.opus}"),
                run("deleteFile {\"sn\": 1, \"name\": \"a.opus\"}", "wait 100"));
        assertLacks(run("getFileList", "wait 100"), "a.opus");
    }

    @Test
    public void receiverChecksPacketOrderSizeAndListFields() throws Exception {
        connect(FILES);
        DeviceConnection connection = ((ConnectionManager) ConnectionManager.getInstance().connections)
                .findConnection(new BleDevice(this.dart.device.device, 0, null));
        FileReceiver receiver = connection.fileReceiver;
        // The expected size is 46 while the list below is 68 bytes, so even a packet with the
        // right checksum must fail the size check.
        receiver.startFileList(46, 1);
        byte[] list = "[{\"sn\":7,\"name\":\"x\",\"size\":5,\"scene\":1,\"start_time\":1,\"end_time\":2}]".getBytes();
        // A checksum of 0 doesn't match, so the packet is rejected and listPacketIndex stays at 1.
        receiver.onFileListPacket(0, list, 2, list.length);
        assertEquals(1, receiver.listPacketIndex);
        receiver.onFileListPacket(app.util.Checksums.compute(true, list), list, 1, list.length);
        assertEquals("event {type=fileError, error=file list size is not equal}", run("wait 10").get(0));
        // Restarted with the real length, the same packet now yields the list; scene 1 reads with
        // frameSize 80, where scenes 0 and 2 gave 40.
        receiver.startFileList(list.length, 1);
        receiver.onFileListPacket(app.util.Checksums.compute(true, list), list, 1, list.length);
        assertEquals("event {type=fileList, files=[{sn=7, name=x, size=5, scene=1, frameSize=80, startTime=1, endTime=2}]}", run("wait 10").get(0));
        DownloadRequest unknown = new DownloadRequest();
        unknown.sn = 99;
        receiver.downloadQueue.add(unknown);
        // No listed file has sn 99, so the search finds nothing.
        assertEquals(-1, receiver.indexOfFile(0));
        DownloadRequest known = new DownloadRequest();
        known.sn = 7;
        receiver.downloadQueue.add(known);
        // With sn 7 queued behind 99, the search returns 1, the queue position of the request for
        // sn 7.
        assertEquals(1, receiver.indexOfFile(0));
        // These fields are set by hand to put the receiver in the middle of a download of file 7.
        receiver.downloadIndex = 1;
        receiver.downloadPacketIndex = 2;
        receiver.stopped = false;
        receiver.onOpusPacket(false, true, 7, 3, 1, 3, 0, new byte[3]);
        // The first call repeats packet 1, and the second declares 4 bytes for 3 and has no
        // checksum. Neither counts, and the app sends the opusfile frame checked below.
        receiver.onOpusPacket(false, true, 7, 3, 2, 4, 0, new byte[3]);
        assertLacks(run("wait 10"), "fileDownloadProgress");
        assertTrue(this.dart.device.received.contains("*APP#opusfile#2#7#2#0#0#"));
        // Packet 2 with a matching size and checksum is accepted and reported.
        receiver.onOpusPacket(false, true, 7, 3, 2, 3, app.util.Checksums.compute(true, new byte[3]), new byte[3]);
        assertHas(run("wait 10"), "currentPacket=2");
    }
}
