/*
 * Receives a device's file list and downloads files from it, over BLE through DeviceConnection or
 * over WiFi through WifiLink. The list arrives through startFileList and then onFileListPacket,
 * which joins checksummed packets into a JSON array that fills remoteFiles. Each step of that
 * exchange is answered with requestFileList. Downloads walk downloadQueue at downloadIndex one
 * packet at a time in onOpusPacket, acknowledged by sendOpusAck over BLE or sendFileCommand over
 * TCP. Delayed handler messages act as 5 second timeouts, message 5 for the list and message 1 for
 * downloads, and results go to the BleEventSender listener.
 */
package app.protocol;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.renrovia.BleEventSender;
import app.callback.HandlerHolder;
import app.core.BleRegistry;
import app.model.BleDevice;
import model.DownloadRequest;
import app.model.FileInfo;
import app.transport.WifiLink;
import app.util.AppLog;
import app.util.Checksums;
import ble.handler.BleMessageHandler;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileReceiver {
    public final DeviceConnection transport;
    /**
     * Reassembly buffer for the file list, sized to the total byte count given to startFileList;
     * each packet is copied in at listBytesReceived.
     */
    public byte[] listBuffer;
    /**
     * Number of the next file-list packet expected, counting from 1; it drops to 0 once the list
     * is complete or abandoned.
     */
    public int listPacketIndex;
    public int listTotalBytes;
    public int listTotalPackets;
    public int listBytesReceived;
    /**
     * Position in downloadQueue of the file being downloaded; onOpusPacket ignores packets while
     * it is out of range.
     */
    public int downloadIndex;
    /**
     * Picks WiFi instead of BLE for every download command, and makes onOpusPacket drop packets
     * that arrive over the other transport.
     */
    public volatile boolean useWifi = false;
    /**
     * Starts true, and while it is true onOpusPacket drops every packet; stopTransfer sets it back
     * to true.
     */
    public volatile boolean stopped = true;
    /**
     * Sent as 1 or 0 in the field after the packet index of every download command.
     */
    public volatile boolean isDelete = false;
    /**
     * Files from the last parsed list; a queued download only counts as present when its sn is
     * found here.
     */
    public final List remoteFiles = Collections.synchronizedList(new ArrayList());
    public final List<DownloadRequest> downloadQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Files fully received in the current run; if it is not empty when the run ends, a
     * fileDownloadAllComplete event is sent, and then it is cleared.
     */
    public final List downloadedFiles = Collections.synchronizedList(new ArrayList());
    /**
     * Guards the list counters and all download state touched by onOpusPacket and stopTransfer.
     */
    public final Object lock = new Object();
    /**
     * Main-looper handler whose delayed messages serve as timeouts; the numbers posted and removed
     * across this class are its message codes.
     */
    public final BleMessageHandler handler = new BleMessageHandler(this, Looper.getMainLooper(), 3);
    public final WifiLink wifiManager;
    /**
     * Next packet expected for the current file, counting from 1 within the file; it is reset to 0
     * after the file's last packet.
     */
    public int downloadPacketIndex;
    public BleEventSender listener;

    public FileReceiver(DeviceConnection transport) {
        this.transport = transport;
        this.wifiManager = new WifiLink((Application) BleRegistry.clientInstance.application, transport, this.handler, new HandlerHolder(this, 21));
    }

    /**
     * Logs only for code 1; any other code does nothing.
     */
    public static void logStopReason(int code) {
        if (code == 1) {
            Log.i("NvEasyBle", "ble stopped download");
        }
    }
    /**
     * Returns the first queue position at or after startIndex whose sn appears in remoteFiles, or
     * -1 if none does, logging each item it skips. Example: queue sns [4, 9, 7], remote sns {7,
     * 9}, startIndex 0: sn 4 is logged as missing and 1 is returned. The queue's monitor is taken
     * before the remoteFiles monitor, and code that holds both should keep that order.
     */
    public final int indexOfFile(int startIndex) {
        // A synchronized list locks on itself, so holding its monitor keeps size() and get()
        // consistent for the whole loop.
        synchronized (this.downloadQueue) {
            for (int i = startIndex; i < this.downloadQueue.size(); ++i) {
                DownloadRequest item = this.downloadQueue.get(i);
                synchronized (this.remoteFiles) {
                    Iterator<FileInfo> fileIterator = this.remoteFiles.iterator();

                    while (fileIterator.hasNext()) {
                        FileInfo fileInfo = fileIterator.next();
                        if (item.sn == fileInfo.sn) {
                            return i;
                        }
                    }
                }

                AppLog.error("file(sn:" + item.sn + ") is not exist");
            }

            return -1;
        }
    }

    /**
     * Starts a file-list transfer of totalSize bytes in packetCount packets. If either value is
     * zero or negative, the listener gets a null list and no request is sent. Otherwise the buffer
     * is allocated, the old entries are dropped, and packet 1 is both expected and requested with
     * status 0.
     */
    public final void startFileList(int totalSize, int packetCount) {
        // Cancels any list timeout left over from an earlier transfer.
        this.handler.removeMessages(5);
        synchronized (this.lock) {
            this.listTotalBytes = totalSize;
            this.listTotalPackets = packetCount;
        }

        if (totalSize > 0 && packetCount > 0) {
            this.listBuffer = new byte[totalSize];
            synchronized (this.remoteFiles) {
                this.remoteFiles.clear();
            }

            synchronized (this.lock) {
                this.listPacketIndex = 1;
                this.listBytesReceived = 0;
            }

            this.requestFileList(0, 1);
        } else {
            if (this.listener != null) {
                this.listener.sendFileList(null);
            }

        }
    }

    /**
     * Acknowledges a download packet over the active transport. Example: status 0, sn 12,
     * packetIndex 3 and isDelete false give "*APP#opusfile#0#12#3#0#0#". A nonzero packetIndex
     * passes true as the send flag and re-arms the 5 second message 1. Index 0, sent after a
     * file's last packet, passes false and leaves no timeout running.
     */
    public final void sendOpusAck(int status, int fileSn, int packetIndex) {
        StringBuilder command = new StringBuilder();
        command.append("*APP#opusfile#").append(status).append("#").append(fileSn).append("#").append(packetIndex).append("#");
        command.append(this.isDelete ? 1 : 0).append("#0#");
        String fullCommand = command.toString();
        if (this.useWifi) {
            this.wifiManager.send(fullCommand, packetIndex != 0);
        } else {
            this.transport.sendCommand("opusfile", fullCommand.getBytes(), packetIndex != 0, 1000);
        }

        // The old timeout is always cleared first, so at most one message 1 is ever pending.
        this.handler.removeMessages(1);
        if (packetIndex != 0) {
            this.handler.sendEmptyMessageDelayed(1, 5000L);
        }

        AppLog.info("send: isWifi = " + this.useWifi + ", status = " + status + ", sn = " + fileSn + ", currentPacket = " + packetIndex + ", isDelete = " + this.isDelete + ", offset = 0");
    }

    /**
     * Builds the same fields as sendOpusAck under "filect" and always sends with the flag set to
     * true; onOpusPacket uses it to ask again for a packet over TCP. With immediate false the 5
     * second message 1 is re-armed, and with true any pending one is left as it is.
     */
    public final void sendFileCommand(int status, int fileSn, int packetIndex, boolean immediate) {
        StringBuilder command = new StringBuilder();
        command.append("*APP#filect#").append(status).append("#").append(fileSn).append("#").append(packetIndex).append("#");
        command.append(this.isDelete ? 1 : 0).append("#0#");
        String fullCommand = command.toString();
        if (this.useWifi) {
            this.wifiManager.send(fullCommand, true);
        } else {
            this.transport.sendCommand("filect", fullCommand.getBytes(), true, 1000);
        }

        if (!immediate) {
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 5000L);
        }

        AppLog.info("send V2: isWifi = " + this.useWifi + ", sn = " + fileSn + ", isDelete = " + this.isDelete + ", offset = 0");
    }

    /**
     * Cancels the download timeout, sends a fileError event carrying errorMessage, and logs the
     * name for the code; any code outside 1 to 6 is logged as "null".
     */
    public final void reportFileError(int errorCode, String errorMessage) {
        this.handler.removeMessages(1);
        if (this.listener != null) {
            this.listener.plugin.sendEvent(MapsKt.mapOf(new Pair("type", "fileError"), new Pair("error", errorMessage)));
        }

        String errorType = "null";
        switch(errorCode) {
            case 1:
                errorType = "FILES_LIST_ERROR";
                break;
            case 2:
                errorType = "FILE_NOT_EXIST";
                break;
            case 3:
                errorType = "BLE_REQUEST_TIMEOUT";
                break;
            case 4:
                errorType = "WIFI_REQUEST_TIMEOUT";
                break;
            case 5:
                errorType = "WIFI_OPERATION_TIMEOUT";
                break;
            case 6:
                errorType = "WIFI_CONNECT_ERROR";
        }

        AppLog.error("FilesReceiverException: type = " + errorType + ", message = " + errorMessage);
    }

    /**
     * Passes the values straight to the listener's sendFileDeleted, the same call
     * DeliverPacketTask makes when it runs.
     */
    public final void notifyPacketResult(int status, String message, boolean success) {
        if (this.listener != null) {
            this.listener.sendFileDeleted(status, message, success);
        }

    }

    /**
     * Handles one file-list packet and answers it with requestFileList, except for fatal errors
     * and stale packets. A packet is accepted only if its index is the expected one, dataSize
     * equals data.length and the checksum matches. Example: 300 bytes in 2 packets of 200 and 100.
     * Packet 1 fills bytes 0 to 199, the index becomes 2, and packet 2 is requested. Packet 2
     * fills bytes 200 to 299, the count matches 300, the JSON is parsed, and status 0 is sent with
     * index 0, which ends the exchange.
     */
    public final void onFileListPacket(long checkSum, byte[] data, int packetIndex, int dataSize) {
        // Any packet that arrives cancels the pending list timeout; requestFileList arms a new
        // one.
        this.handler.removeMessages(5);
        // 0 = ok, 1 = checksum mismatch, 2 = packet mismatch
        int status = 2;
        if (packetIndex == this.listPacketIndex) {
            if (dataSize == data.length) {
                int apiLevel = this.transport.sdkVersion();
                // Past the size check, the only failure left is a checksum mismatch, so the status
                // becomes 1 unless the packet passes.
                status = 1;
                long checkValue = Checksums.compute(apiLevel >= 18, data);
                if (checkSum == checkValue) {
                    // A packet that would run past the buffer, or one that arrives when there is
                    // no buffer, abandons the list with an error and no reply.
                    if (this.listBuffer == null || dataSize > this.listBuffer.length - this.listBytesReceived) {
                        this.listPacketIndex = 0;
                        this.reportFileError(1, "file list size is not equal");
                        return;
                    }

                    System.arraycopy(data, 0, this.listBuffer, this.listBytesReceived, dataSize);
                    this.listBytesReceived += dataSize;
                    // On the last packet, the total bytes received must equal the announced size
                    // before anything is parsed.
                    if (this.listPacketIndex == this.listTotalPackets) {
                        this.listPacketIndex = 0;
                        if (this.listBytesReceived != this.listTotalBytes) {
                            this.reportFileError(1, "file list size is not equal");
                            return;
                        }

                        // A parse failure reports an error and sends no reply, which leaves
                        // listPacketIndex at 0.
                        try {
                            String listContent = new String(this.listBuffer);
                            JSONArray fileArray = new JSONArray(listContent);
                            // Clearing and refilling happen in one block under the list's monitor,
                            // so code that iterates under the same monitor sees either the old
                            // list or the complete new one.
                            synchronized (this.remoteFiles) {
                                this.remoteFiles.clear();
                                for (int i = 0; i < fileArray.length(); ++i) {
                                    JSONObject fileObj = fileArray.getJSONObject(i);
                                    FileInfo fileInfo = new FileInfo();
                                    // sn, name, size, scene, start_time and end_time are required;
                                    // if any key is missing, a JSONException fails the whole list.
                                    fileInfo.sn = fileObj.getInt("sn");
                                    fileInfo.name = fileObj.getString("name");
                                    fileInfo.size = fileObj.getInt("size");
                                    fileInfo.scene = fileObj.getInt("scene");
                                    fileInfo.startTime = fileObj.getLong("start_time");
                                    fileInfo.endTime = fileObj.getLong("end_time");
                                    long crc = 0L;
                                    if (fileObj.has("crc")) {
                                        crc = fileObj.getLong("crc");
                                    }

                                    if (fileObj.has("frame_size")) {
                                        fileInfo.frameSize = fileObj.getInt("frame_size");
                                    } else {
                                        // frame_size is 80 when the key is absent.
                                        fileInfo.frameSize = 80;
                                    }

                                    int xferStatus = 0;
                                    if (fileObj.has("xfer_status")) {
                                        xferStatus = fileObj.getInt("xfer_status");
                                    }

                                    long opusSize = 0L;
                                    if (fileObj.has("opus") && fileObj.getLong("opus") != 0L) {
                                        opusSize = fileObj.getLong("opus");
                                    }

                                    int[] marks = null;
                                    if (fileObj.has("marks")) {
                                        JSONArray marksArray = fileObj.getJSONArray("marks");
                                        if (marksArray.length() > 0) {
                                            marks = new int[marksArray.length()];

                                            for (int j = 0; j < marksArray.length(); ++j) {
                                                marks[j] = marksArray.getInt(j);
                                            }
                                        }
                                    }

                                    this.remoteFiles.add(fileInfo);
                                }
                            }

                            AppLog.debug("file list data : " + listContent);
                            if (this.listener != null) {
                                // The listener receives remoteFiles itself.
                                this.listener.sendFileList(this.remoteFiles);
                            }
                        } catch (JSONException jsonEx) {
                            this.reportFileError(1, "file list format is wrong");
                            return;
                        }
                    } else {
                        // More packets remain, so the next index is expected and the reply below
                        // requests it.
                        ++this.listPacketIndex;
                    }
                    status = 0;
                } else {
                    AppLog.debug("file list packet check not match:" + checkSum + ", " + checkValue);
                }
            } else {
                AppLog.debug("file list packet size not match:" + dataSize + ", " + data.length);
            }
        } else {
            AppLog.debug("file list packet not match:" + packetIndex + ", " + this.listPacketIndex);
            // A packet at or below the expected index is a duplicate or a stale packet and is
            // dropped silently. A packet ahead of the expected index gets status 2 and a request
            // for the expected one.
            if (packetIndex <= this.listPacketIndex) {
                return;
            }
        }

        // Replies with the status and the index now expected; after the final packet, that index
        // is 0.
        this.requestFileList(status, this.listPacketIndex);
    }

    /**
     * Handles one download packet for the file at downloadIndex, entirely under lock. The checks
     * run in order: sn, packet index, size, checksum. The first one that fails sets the status, 2,
     * or 1 for a checksum. On success, progress is reported and either the next packet is expected
     * or, after the file's last packet, the file is recorded. Over TCP only failures are answered,
     * using sendFileCommand; otherwise every packet is acknowledged with sendOpusAck and the next
     * expected index.
     */
    public final void onOpusPacket(boolean isTcp, boolean isBle, int actualFileSn, int totalPackets, int packetIndex, int dataSize, long checkSum, byte[] data) {
        synchronized (this.lock) {
            if (!this.stopped) {
                // isBle equal to useWifi means the packet came over the transport not in use, for
                // example a BLE packet while useWifi is true.
                if (isBle == this.useWifi) {
                    AppLog.info("ignore data : isBle = " + isBle + ", mUseWifi = " + this.useWifi);
                    return;
                }

                if (!this.isValidIndex(this.downloadIndex)) {
                    AppLog.info("ignore data : mDownloadOpusIndex = " + this.downloadIndex + ", size = " + this.downloadQueue.size());
                    return;
                }

                // Incoming data cancels the pending timeout; a new one is posted further down.
                this.handler.removeMessages(1);
                DownloadRequest downloadItem = this.downloadQueue.get(this.downloadIndex);
                int expectedFileSn = downloadItem.sn;
                int status = 2;
                if (actualFileSn != expectedFileSn) {
                    AppLog.debug("opus file sn not match:" + actualFileSn + ", " + expectedFileSn);
                } else if (packetIndex != this.downloadPacketIndex) {
                    AppLog.debug("opus file packet not match:" + packetIndex + ", " + this.downloadPacketIndex);
                    // An older or repeated packet is dropped without a reply, so a retransmission
                    // cannot move the count backwards.
                    if (packetIndex <= this.downloadPacketIndex) {
                        return;
                    }
                } else if (dataSize != data.length) {
                    AppLog.debug("opus file packet size not match:" + dataSize + ", " + data.length);
                } else {
                    long checkValue = Checksums.compute(this.transport.sdkVersion() >= 18, data);
                    if (checkSum != checkValue) {
                        status = 1;
                        AppLog.debug("opus file packet check not match:" + checkSum + ", " + checkValue);
                    } else {
                        status = 0;
                        if (this.listener != null) {
                            this.listener.sendFileDownloadProgress(actualFileSn, totalPackets, packetIndex, isBle, data);
                        }

                        AppLog.info("download: isWifi = " + this.useWifi + ", sn = " + actualFileSn + ", currentPacket = " + packetIndex + ", totalPackets = " + totalPackets);
                        if (totalPackets == packetIndex) {
                            AppLog.info("sn : " + expectedFileSn + " is downloaded");
                            // Reset to 0, so the acknowledgement below carries index 0, which
                            // sendOpusAck sends without arming a timeout.
                            this.downloadPacketIndex = 0;
                            synchronized (this.remoteFiles) {
                                Iterator<FileInfo> fileIt = this.remoteFiles.iterator();

                                while (fileIt.hasNext()) {
                                    FileInfo remoteFile = fileIt.next();
                                    if (actualFileSn == remoteFile.sn) {
                                        this.downloadedFiles.add(remoteFile);
                                        break;
                                    }
                                }
                            }

                            // For the last file in the queue, a BLE run acknowledges once more
                            // with index 0. finishDownload then clears the queue and the timers
                            // and may send the completion event.
                            if (this.downloadQueue.size() - 1 == this.downloadIndex) {
                                Log.i("NvEasyBle", "download files is done");
                                if (!isTcp) {
                                    this.sendOpusAck(0, expectedFileSn, this.downloadPacketIndex);
                                }

                                this.finishDownload();
                                return;
                            }

                            // When more files remain, message 2 is posted after 500 ms and the
                            // method still falls through to the reply below.
                            this.handler.sendEmptyMessageDelayed(2, 500L);
                        } else {
                            ++this.downloadPacketIndex;
                        }
                    }
                }

                // Over TCP a good packet gets no reply, only a new 5 second timeout.
                if (isTcp) {
                    if (status != 0) {
                        if (packetIndex == this.downloadPacketIndex) {
                            AppLog.info("opus file retry packet:status = " + status + ", sn = " + actualFileSn + ", currentPacket = " + packetIndex + ", totalPackets = " + totalPackets + ", currentPacketSize = " + dataSize + ", checkData = " + checkSum + ", packetData.length = " + data.length);
                            // The expected packet failed validation, so it is requested again with
                            // the failure status.
                            this.sendFileCommand(status, expectedFileSn, this.downloadPacketIndex, false);
                        } else if (packetIndex > this.downloadPacketIndex) {
                            AppLog.debug("opus file ignore packet:status = " + status + ", sn = " + actualFileSn + ", currentPacket = " + packetIndex + ", mDownloadOpusPacket = " + this.downloadPacketIndex);
                        } else {
                            AppLog.error("opus file wrong packet:status = " + status + ", sn = " + actualFileSn + ", currentPacket = " + packetIndex + ", totalPackets = " + totalPackets + ", currentPacketSize = " + dataSize + ", checkData = " + checkSum + ", packetData.length = " + data.length + ", mDownloadOpusPacket = " + this.downloadPacketIndex + ", download sn = " + expectedFileSn);
                        }
                    }

                    this.handler.sendEmptyMessageDelayed(1, 5000L);
                } else {
                    this.sendOpusAck(status, expectedFileSn, this.downloadPacketIndex);
                }
            } else {
                Log.i("NvEasyBle", "ignore data because stopped");
            }
        }
    }

    /**
     * True only when a list has been parsed and at least one download is queued.
     */
    public final boolean hasFileList() {
        return !this.remoteFiles.isEmpty() && !this.downloadQueue.isEmpty();
    }

    /**
     * Sends a download command for the given packet with the status fixed at 2, over the active
     * transport, and leaves the timeout untouched.
     */
    public final void resendOpusPacket(int fileSn, int packetIndex) {
        StringBuilder command = new StringBuilder();
        command.append("*APP#opusfile#2#").append(fileSn).append("#").append(packetIndex).append("#");
        command.append(this.isDelete ? 1 : 0).append("#0#");
        String fullCommand = command.toString();
        if (this.useWifi) {
            this.wifiManager.send(fullCommand, packetIndex != 0);
        } else {
            this.transport.sendCommand("opusfile", fullCommand.getBytes(), packetIndex != 0, 1000);
        }

        AppLog.info("resend: isWifi = " + this.useWifi + ", status = 2, sn = " + fileSn + ", currentPacket = " + packetIndex + ", isDelete = " + this.isDelete + ", offset = 0");
    }

    /**
     * Ends a download run. It cancels the download messages, empties the queue under lock, sends
     * fileDownloadAllComplete only if at least one file finished, and then clears that record. A
     * pending list timeout, message 5, is left in place.
     */
    public final void finishDownload() {
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.handler.removeMessages(3);
        this.handler.removeMessages(4);
        this.handler.removeMessages(6);
        this.handler.removeMessages(7);
        synchronized (this.lock) {
            this.downloadQueue.clear();
        }

        if (this.listener != null && !this.downloadedFiles.isEmpty()) {
            this.listener.plugin.sendEvent(MapsKt.mapOf(new Pair("type", "fileDownloadAllComplete")));
        }

        this.downloadedFiles.clear();
    }

    /**
     * Requests list packet pktIndex and reports the previous packet's status; for example, status
     * 0 and index 2 send "*APP#listreq#0#2#". Index 0 ends the exchange, so no timeout is armed;
     * any other index re-arms the 5 second message 5.
     */
    public final void requestFileList(int status, int pktIndex) {
        StringBuilder command = new StringBuilder();
        command.append("*APP#listreq#").append(status).append("#").append(pktIndex).append("#");
        String fullCommand = command.toString();
        this.transport.sendCommand("listreq", fullCommand.getBytes(), pktIndex != 0, 250);
        this.handler.removeMessages(5);
        if (pktIndex != 0) {
            this.handler.sendEmptyMessageDelayed(5, 5000L);
        }

    }

    /**
     * Clears message 3, reports WiFi status 2, publishes the addresses, ports and credentials as a
     * wifiOpened event, and then asks the WiFi link to connect with the same values.
     */
    public final void notifyWifiOpened(int serverPort, int clientPort, String serverIp, String clientIp, String ssid, String password) {
        this.handler.removeMessages(3);
        if (this.listener != null) {
            this.listener.sendWifiStatus(2);
        }

        if (this.listener != null) {
            this.listener.plugin.sendEvent(MapsKt.mapOf(
                    new Pair("type", "wifiOpened"),
                    new Pair("serverIp", serverIp),
                    new Pair("serverPort", Integer.valueOf(serverPort)),
                    new Pair("clientIp", clientIp),
                    new Pair("clientPort", Integer.valueOf(clientPort)),
                    new Pair("ssid", ssid),
                    new Pair("password", password)));
        }
        this.wifiManager.connect(serverIp, serverPort, clientIp, clientPort, ssid, password);

    }

    /**
     * Bounds check on downloadQueue: true for 0 up to size minus 1, and always false when the
     * queue is empty.
     */
    public final boolean isValidIndex(int index) {
        return index >= 0 && this.downloadQueue.size() > index;
    }

    /**
     * Stops a download. It sets stopped so that onOpusPacket ignores later packets, cancels the
     * timers, and sends the stop command on the active transport when that transport's check
     * passes. On BLE it also clears the transferring flag. Finally it empties the queue and sends
     * fileDownloadAllComplete only if some file had finished.
     */
    public final void stopTransfer() {
        synchronized (this.lock) {
            this.stopped = true;
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
            this.handler.removeMessages(3);
            this.handler.removeMessages(4);
            this.handler.removeMessages(6);
            if (this.useWifi) {
                BleDevice dev = this.transport.device;
                // Over WiFi, the stop command depends on the device's supports check; over BLE it
                // depends on the value returned by sdkVersion().
                boolean supportsFileCmd = dev != null && dev.supports(22);
                if (supportsFileCmd) {
                    this.wifiManager.send("*APP#filecmd#0#", true);
                }
            } else {
                int apiLevel = this.transport.sdkVersion();
                if (apiLevel >= 22) {
                    String cmd = "*APP#filecmd#0#";
                    this.transport.sendCommand("filecmd#0", cmd.getBytes(), true, 250);
                }

                this.transport.setTransferring(false);
            }

            this.downloadQueue.clear();
            if (this.listener != null && !this.downloadedFiles.isEmpty()) {
                this.listener.plugin.sendEvent(MapsKt.mapOf(new Pair("type", "fileDownloadAllComplete")));
            }

            this.downloadedFiles.clear();
        }
    }

}
