/*
 * Turns device callbacks into flat maps keyed by strings, each with a "type" entry, and hands
 * every map to the plugin's sendEvent so the receiving side can switch on type. Most methods only
 * box primitives and pass strings through. A few translate numeric codes into names (errors, Wi-Fi
 * status), and sendAudioStream decodes data before sending. sendRecordState and sendAudioStream
 * share state stored on the plugin: when a record state arrives with action 1 or 3, the format's
 * PCM chunk size is saved there, and sendAudioStream later passes that saved size to the Opus
 * decoder. A matching record-state event therefore has to come before the audio it governs.
 */
package app.renrovia;

import android.util.Log;

import audio.AudioFormat;

import com.nveasy.audio.Opus;

import app.model.FileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import util.Checks;

public final class BleEventSender {

    /**
     * Receives every event map; all send methods go through this one reference.
     */
    public final RenroviaBlePlugin plugin;

    public BleEventSender(RenroviaBlePlugin plugin) {
        this.plugin = plugin;
    }

    public void sendAuth(String authSN, String bleMac, String wifiMac, String labelSN) {
        Intrinsics.checkNotNullParameter(authSN, "authSN");
        Intrinsics.checkNotNullParameter(bleMac, "bleMac");
        Intrinsics.checkNotNullParameter(wifiMac, "wifiMac");
        Intrinsics.checkNotNullParameter(labelSN, "labelSN");
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "authSN"),
                new Pair("sn", authSN),
                new Pair("bleMac", bleMac),
                new Pair("wifiMac", wifiMac),
                new Pair("labelSN", labelSN)
        ));
    }

    /**
     * Codes 1 to 5 map to names. Any other value reaches the default branch, where throw null
     * raises a NullPointerException, so no event is sent.
     */
    public void sendError(int errorType) {
        Checks.checkParameter(errorType, "errorType");
        String errorName;
        switch (errorType) {
            case 1: errorName = "NOTIFY"; break;
            case 2: errorName = "MTU"; break;
            case 3: errorName = "SDK"; break;
            case 4: errorName = "NOISE_CANCELLATION"; break;
            case 5: errorName = "APP_KEY"; break;
            default: throw null;
        }
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "error"),
                new Pair("errorType", errorName)
        ));
    }

    /**
     * sendBoundReleased uses this same "boundUpdate" type with isBound fixed to false.
     */
    public void sendBoundUpdate(boolean success, boolean isBound) {
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "boundUpdate"),
                new Pair("success", Boolean.valueOf(success)),
                new Pair("isBound", Boolean.valueOf(isBound))
        ));
    }

    public void sendFileDeleted(int fileSN, String fileName, boolean success) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "fileDeleted"),
                new Pair("success", Boolean.valueOf(success)),
                new Pair("sn", Integer.valueOf(fileSN)),
                new Pair("name", fileName)
        ));
    }

    public void sendStorageInfo(long freeKB, long totalKB) {
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "storageInfo"),
                new Pair("freeKB", Long.valueOf(freeKB)),
                new Pair("totalKB", Long.valueOf(totalKB))
        ));
    }

    public void sendClassicBluetoothPair(int state, String btMac, String btName) {
        Intrinsics.checkNotNullParameter(btMac, "btMac");
        Intrinsics.checkNotNullParameter(btName, "btName");
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "classicBluetoothPair"),
                new Pair("state", Integer.valueOf(state)),
                new Pair("mac", btMac),
                new Pair("name", btName)
        ));
    }

    /**
     * Only the packet counters and a transport label go into the event; isBle picks "ble",
     * otherwise "wifi".
     */
    public void sendFileDownloadProgress(int fileSN, int totalPackets, int currentPacket, boolean isBle, byte[] packetData) {
        Intrinsics.checkNotNullParameter(packetData, "packetData");
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "fileDownloadProgress"),
                new Pair("fileSN", Integer.valueOf(fileSN)),
                new Pair("totalPackets", Integer.valueOf(totalPackets)),
                new Pair("currentPacket", Integer.valueOf(currentPacket)),
                new Pair("transport", isBle ? "ble" : "wifi")
        ));
    }

    /**
     * Each FileInfo becomes one map in the same order. A null name is sent as "", and the other
     * fields pass through unchanged. collectionSizeOrDefault presizes the list to the input size.
     */
    public void sendFileList(List<FileInfo> filesList) {
        Intrinsics.checkNotNullParameter(filesList, "filesList");
        ArrayList fileMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(filesList, 10));
        for (FileInfo info : filesList) {
            fileMaps.add(MapsKt.mapOf(
                    new Pair("sn", info.sn),
                    new Pair("name", info.name != null ? info.name : ""),
                    new Pair("size", info.size),
                    new Pair("scene", info.scene),
                    new Pair("frameSize", info.frameSize),
                    new Pair("startTime", info.startTime),
                    new Pair("endTime", info.endTime)
            ));
        }
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "fileList"),
                new Pair("files", fileMaps)
        ));
    }

    /**
     * The event carries the state, serial number and name only.
     */
    public void sendFlashNoteState(int state, int fileSN, String fileName, AudioFormat opusFormat) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(opusFormat, "opusFormat");
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "flashNoteState"),
                new Pair("state", Integer.valueOf(state)),
                new Pair("fileSN", Integer.valueOf(fileSN)),
                new Pair("fileName", fileName)
        ));
    }

    /**
     * sendUnpairState shares the "pairState" type, so the message text is what tells pairing and
     * unpairing apart.
     */
    public void sendPairState(boolean success) {
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "pairState"),
                new Pair("success", Boolean.valueOf(success)),
                new Pair("message", success ? "Device paired" : "Device pairing failed")
        ));
    }

    public void sendVersionInfo(String softwareVersion, String hardwareVersion) {
        Intrinsics.checkNotNullParameter(softwareVersion, "softwareVersion");
        Intrinsics.checkNotNullParameter(hardwareVersion, "hardwareVersion");
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "versionInfo"),
                new Pair("softwareVersion", softwareVersion),
                new Pair("hardwareVersion", hardwareVersion)
        ));
    }

    /**
     * For action 1 or 3 the plugin's chunk size is updated before the event goes out, so audio
     * decoded after this call uses the new format.
     */
    public void sendRecordState(int action, int mode, AudioFormat audioFormat, int recordType,
                                int durationMs, int fileSN, String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        RenroviaBlePlugin p = this.plugin;
        if (action == 1 || action == 3) {
            p.setAudioChunkSize(audioFormat.pcmChunkSize);
        }
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "recordState"),
                new Pair("action", action),
                new Pair("mode", mode),
                new Pair("sampleRate", audioFormat.sampleRate),
                new Pair("channels", audioFormat.channels),
                new Pair("recordType", recordType),
                new Pair("durationMs", durationMs),
                new Pair("fileSN", fileSN),
                new Pair("fileName", fileName)
        ));
    }

    public void sendRecMarkState(int state, String fileName, int fileSN, int index, int offsetMs, int source) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "recMarkState"),
                new Pair("state", state),
                new Pair("fileSN", fileSN),
                new Pair("fileName", fileName),
                new Pair("index", index),
                new Pair("offsetMs", offsetMs),
                new Pair("source", source)
        ));
    }

    /**
     * Forwards every argument to the plugin's static sendRecordState together with this sender's
     * plugin, passing the sample rate and channels as plain ints instead of an AudioFormat.
     */
    public void startRecording(int action, int mode, int sampleRate, int channels, int recordType,
                               int durationMs, int fileSN, String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        RenroviaBlePlugin.sendRecordState(this.plugin, action, mode, sampleRate, channels, recordType, durationMs, fileSN, fileName);
    }

    /**
     * Splits data into length / chunkSize whole chunks and decodes each one separately. Integer
     * division drops a trailing partial chunk: with length 250 and chunkSize 80, three chunks
     * cover bytes 0 to 239 and bytes 240 to 249 are ignored. A chunkSize of 0 throws
     * ArithmeticException, which the catch below logs.
     */
    public void sendAudioStream(byte[] data, int chunkSize, int length) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            int chunkCount = length / chunkSize;
            ArrayList allPcm = new ArrayList();

            for (int i = 0; i < chunkCount; i++) {
                int start = i * chunkSize;
                int end = (i + 1) * chunkSize;
                // Throws if the chunk would run past the end of data, for example when length
                // exceeds data.length. The catch then drops the whole packet.
                ArraysKt.copyOfRangeToIndexCheck(end, data.length);
                byte[] chunk = Arrays.copyOfRange(data, start, end);
                Intrinsics.checkNotNullExpressionValue(chunk, "copyOfRange(...)");
                // The frame size comes from the value sendRecordState last stored, not from the
                // chunkSize argument.
                byte[] pcm = Opus.decode(chunk, this.plugin.getAudioChunkSize(), 0);
                Intrinsics.checkNotNull(pcm);
                List pcmList;
                // Each decoded array is boxed into a list so it can be appended to allPcm; the
                // loop below unboxes it again into one contiguous array.
                if (pcm.length == 0) {
                    pcmList = EmptyList.INSTANCE;
                } else if (pcm.length == 1) {
                    pcmList = CollectionsKt.listOf(Byte.valueOf(pcm[0]));
                } else {
                    pcmList = new ArrayList(pcm.length);
                    for (byte b : pcm) {
                        pcmList.add(Byte.valueOf(b));
                    }
                }
                allPcm.addAll(pcmList);
            }

            byte[] pcmArray = new byte[allPcm.size()];
            int idx = 0;
            for (Object obj : allPcm) {
                pcmArray[idx++] = ((Number) obj).byteValue();
            }

            this.plugin.sendEvent(MapsKt.mapOf(
                    new Pair("type", "audioStream"),
                    new Pair("pcmData", pcmArray)
            ));
        } catch (Exception e) {
            // Any failure ends here: PCM already decoded for earlier chunks is discarded and no
            // event is sent.
            Log.e("RenroviaBlePlugin", "Opus decode error", e);
        }
    }

    public void sendBoundReleased(boolean success) {
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "boundUpdate"),
                new Pair("success", Boolean.valueOf(success)),
                new Pair("isBound", false)
        ));
    }

    public void sendUnpairState(boolean success) {
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "pairState"),
                new Pair("success", Boolean.valueOf(success)),
                new Pair("message", success ? "Device unpaired" : "Device unpair failed")
        ));
    }

    public void sendBatteryUpdate(int left, int right, int caseBattery) {
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "batteryUpdate"),
                new Pair("left", Integer.valueOf(left)),
                new Pair("right", Integer.valueOf(right)),
                new Pair("caseBattery", Integer.valueOf(caseBattery))
        ));
    }

    /**
     * Codes 1 to 7 map to names. Anything else throws a NullPointerException through throw null
     * before any event is sent.
     */
    public void sendWifiStatus(int wifiStatus) {
        Checks.checkParameter(wifiStatus, "wifiStatus");
        String statusName;
        switch (wifiStatus) {
            case 1: statusName = "OPENING"; break;
            case 2: statusName = "OPENED"; break;
            case 3: statusName = "CONNECTING"; break;
            case 4: statusName = "CONNECTED"; break;
            case 5: statusName = "STOPPING"; break;
            case 6: statusName = "STOPPED"; break;
            case 7: statusName = "CANCELLED"; break;
            default: throw null;
        }
        this.plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "wifiStatus"),
                new Pair("status", statusName)
        ));
    }
}
