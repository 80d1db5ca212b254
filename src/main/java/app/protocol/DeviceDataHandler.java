/*
 * Parses text notifications from a BLE device and its attached child device, and turns them into
 * plugin events, file-transfer callbacks and acknowledgements. Each packet is decoded as a string,
 * split on '#' and dispatched on its "*DEV#<command>#" prefix. Fields are then read by position
 * and checked mostly by exact field count. Stream frames and opus file parts can span several
 * packets, so their partial buffers, byte counters and metadata live on the shared
 * DeviceConnection and are completed by later packets that carry no command prefix. Most handled
 * commands end with sendReply, which completes the matching request in the connection's MTU queue.
 * Any parse or index error is caught and logged, so a bad packet never escapes parseMessage.
 */
package app.protocol;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.nveasy.ble.Auth;
import com.nveasy.ble.NoiseCancellation;

import java.util.Arrays;
import java.util.Base64;

import audio.AudioFormat;
import app.renrovia.BleEventSender;
import app.renrovia.RenroviaBlePlugin;
import core.ConnectionManager;
import app.model.BleDevice;
import error.BleException;
import handler.BaseMessageHandler;
import app.util.AppLog;
import app.codes.CodeMapper;
import transport.BleClient;

/**
 * Handles packets for exactly one DeviceConnection and keeps no state of its own; all reassembly
 * state is read and written on that session object.
 */
public final class DeviceDataHandler extends BaseMessageHandler {
    /**
     * Supplies the event sender, client, device, child link, file receiver and reassembly fields
     * that every branch uses. It is never reassigned after construction.
     */
    public final DeviceConnection session;

    public DeviceDataHandler(DeviceConnection session) {
        this.session = session;
    }

    /**
     * Completes a request in the session's MTU queue, keyed by command name. For child packets
     * "#child" is appended, so "battery" becomes "battery#child" and the same command from parent
     * and child completes different keys. Callers pass extra text for commands whose key includes
     * a parameter, such as "filecmd#7".
     */
    public final void sendReply(String prefix, boolean forChild) {
        if (forChild) {
            prefix = prefix + "#child";
        }
        session.mtuQueue.onRequestComplete(prefix);
    }

    @Override
    public final void parseMessage(boolean fromChild, byte[] data) {
        // Local aliases of session fields. device is reassigned below for child bound and unbound
        // packets, which changes only this local and not the session.
        DeviceConnection dev = session;
        BleEventSender sender = dev.eventSender;
        BleClient client = dev.client;
        BleDevice device = dev.device;

        try {
            // Uses the platform default charset. The header offsets computed below index the raw
            // byte array using String lengths, so they line up only while every header character
            // is a single byte.
            String msg = new String(data);
            // split drops trailing empty strings, so "*DEV#flist#3#5#" gives four elements:
            // "*DEV", "flist", "3", "5". params[1] is the command. A binary payload containing '#'
            // adds extra elements, which is why payload-carrying commands check the length with >=
            // rather than ==.
            String[] params = msg.split("#");
            // Child packets only handle connection-state changes. Every path in this block returns
            // or throws, so the handlers after it run only with fromChild false.
            if (fromChild) {
                // Layout is *DEV#connstate#<state>#<n>#<address>#<len>#<base64 payload>, where
                // state 1 means connected.
                if (msg.startsWith("*DEV#connstate#") && params.length >= 6) {
                    boolean connected = Integer.parseInt(params[2]) == 1;
                    // The fourth field is parsed only so that a non-numeric value throws and the
                    // packet is dropped through the catch; the value is not kept.
                    Integer.parseInt(params[3]);
                    String address = params[4];
                    if (connected) {
                        // An already attached child BleDevice is reused; the payload is decoded
                        // only when none is attached yet.
                        BleDevice childBleDevice = device.childDevice;
                        if (childBleDevice == null) {
                            // Counts "*DEV#connstate#" (15 characters) plus each of the four
                            // fields and its trailing '#'. For fields "1", "0", a 17-character
                            // address and "24", that is 16+1+1+1+17+1+2+1 = 40, so the base64
                            // payload starts at byte 40 and spans 24 bytes.
                            int headerLen = 16 + params[2].length() + params[3].length() + 1 + params[4].length() + 1 + params[5].length() + 1;
                            int dataLen = Integer.parseInt(params[5]);

                            // The bounds are checked by subtraction rather than headerLen +
                            // dataLen, so a huge declared length cannot wrap an int past the
                            // check. A short or invalid payload leaves childBleDevice null, and
                            // the failure is logged below.
                            if (dataLen >= 0 && headerLen <= data.length && dataLen <= data.length - headerLen) {
                                // decode the base64 payload describing the child device
                                byte[] encoded = Arrays.copyOfRange(data, headerLen, headerLen + dataLen);
                                // Malformed base64 throws IllegalArgumentException, which the
                                // outer catch logs.
                                encoded = Base64.getDecoder().decode(encoded);
                                // At least 16 decoded bytes are required. Bytes 3 to 8 form the
                                // six-byte address given to getRemoteDevice, and the whole decoded
                                // array goes to createChild.
                                if (encoded.length >= 16) {
                                    byte[] macBytes = Arrays.copyOfRange(encoded, 3, 9);
                                    BluetoothDevice btDevice = client.adapter.getRemoteDevice(macBytes);
                                    childBleDevice = device.createChild(btDevice, encoded);
                                }
                            }
                        }
                        if (childBleDevice != null) {
                            // A connection already registered for device.childDevice is removed
                            // only when it is a ChildDevice owned by a different parent, so a
                            // child that appears under a new parent drops its old registration.
                            DeviceConnection origChild = ((ConnectionManager) ConnectionManager.getInstance().connections).findConnection(device.childDevice);
                            if (origChild instanceof ChildDevice && ((ChildDevice) origChild).getParent() != dev) {
                                ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(origChild);
                            }
                            // The new ChildDevice is bound to this parent connection and added to
                            // the global connection manager before the parent links to it.
                            ChildDevice newChild = new ChildDevice(childBleDevice, dev);
                            ((ConnectionManager) ConnectionManager.getInstance().connections).add(newChild);
                            // The non-child path later reads dev.child for the child's file
                            // receiver, so this must point at the registered ChildDevice.
                            dev.child = newChild;
                        } else {
                            AppLog.error("failed to create child device!");
                        }
                    } else {
                        // On disconnect, the child's connection is looked up by device.childDevice
                        // and removed, and the parent's link is cleared; device.childDevice itself
                        // is not changed here.
                        DeviceConnection childSession = ((ConnectionManager) ConnectionManager.getInstance().connections).findConnection(device.childDevice);
                        ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(childSession);
                        dev.child = null;
                    }
                    // always ends in the catch below
                    throw null;
                } else {
                    // Any other child packet is only logged, with one message when no child is
                    // linked and another when one is.
                    if (dev.child == null) {
                        Log.e("NvEasyBle", "child device not connect");
                    } else {
                        Log.e("NvEasyBle", "need call NvEasyBleManager.setChildCallback()");
                    }
                }
                return;
            }

            // The event sender serves parent packets; the file receiver is taken from the child
            // when the packet is the child's.
            BleEventSender receiver = fromChild ? null : sender;
            FileReceiver fileReceiver = fromChild ? dev.child.getReceiver() : dev.fileReceiver;

            if (fromChild) {
                dev.child.getClass();
            }

            // Stream frame header is *DEV#stream#<total size>#<chunk size>#<first bytes>. The
            // sizes are stored on the session because the rest of the frame arrives in later
            // packets, handled by the continuation branch at the end.
            if (msg.startsWith("*DEV#stream#")) {
                if (params.length >= 5) {
                    dev.expectedSize = Integer.parseInt(params[2]);
                    dev.frameChunkSize = Integer.parseInt(params[3]);
                    // Adds the 12 characters of "*DEV#stream#" plus each numeric field and its
                    // '#'. For "320" and "20" the offset is 13+3+2+1 = 19, so a 100-byte packet
                    // carries 81 frame bytes.
                    int dataOffset = 13 + params[2].length() + params[3].length() + 1;
                    int firstLen = data.length - dataOffset;
                    // A negative size, a header longer than the packet, or a first part larger
                    // than the frame drops the whole frame and clears the buffer, so later
                    // continuation packets are not appended to stale data.
                    if (dev.expectedSize < 0 || firstLen < 0 || firstLen > dev.expectedSize) {
                        AppLog.error("frame data wrong!");
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        return;
                    }
                    // A new frame header always replaces an unfinished frame, and the old partial
                    // bytes are discarded without a log.
                    dev.frameBuffer = new byte[dev.expectedSize];
                    dev.receivedBytes = firstLen;
                    System.arraycopy(data, dataOffset, dev.frameBuffer, 0, dev.receivedBytes);
                    // A frame that fits entirely in the header packet is delivered immediately and
                    // the state reset. Otherwise the buffer stays open for continuation packets.
                    if (dev.receivedBytes == dev.expectedSize) {
                        // Arguments go in the order buffer, chunk size, total size.
                        receiver.sendAudioStream(dev.frameBuffer, dev.frameChunkSize, dev.expectedSize);
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        AppLog.debug("frame done = " + dev.frameChunkSize + ", " + dev.expectedSize);
                    } else if (dev.receivedBytes > dev.expectedSize) {
                        AppLog.error("frame data wrong!");
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        return;
                    }
                }
            } else if (msg.startsWith("*DEV#flist#")) {
                // Passes two integer fields to the file receiver; no reply is sent for this
                // command.
                if (params.length == 4) {
                    fileReceiver.startFileList(Integer.parseInt(params[2]), Integer.parseInt(params[3]));
                }
            } else if (msg.startsWith("*DEV#listreq#")) {
                // Layout is *DEV#listreq#<index>#<size>#<id>#<bytes>. For "0", "64" and "12345"
                // the offset is 14+1+2+1+5+1 = 24, which is 13 header characters plus each field
                // and its separator.
                if (params.length >= 5) {
                    int chunkSize = Integer.parseInt(params[3]);
                    int chunkIndex = Integer.parseInt(params[2]);
                    int listOffset = 14 + params[2].length() + params[3].length() + 1 + params[4].length() + 1;
                    // Only the declared chunk size is copied, so bytes past it are ignored. A
                    // short packet is logged and not acknowledged.
                    if (chunkSize < 0 || listOffset > data.length || chunkSize > data.length - listOffset) {
                        AppLog.error("file list data wrong!");
                        return;
                    }
                    byte[] chunk = new byte[chunkSize];
                    System.arraycopy(data, listOffset, chunk, 0, chunkSize);
                    // The fifth field is parsed as a long and passed first. The reply is sent only
                    // after the receiver has taken the chunk.
                    fileReceiver.onFileListPacket(Long.parseLong(params[4]), chunk, chunkIndex, chunkSize);
                    sendReply("listreq", fromChild);
                }
            } else if (msg.startsWith("*DEV#opusfile#")) {
                // Header carries five numeric fields (serial, packet count, packet number, byte
                // size, checksum) before the first data bytes. expectedSize and receivedBytes are
                // the same session fields the stream path uses.
                if (params.length >= 7) {
                    dev.opusFileSn = Integer.parseInt(params[2]);
                    dev.opusPackets = Integer.parseInt(params[3]);
                    dev.opusPacket = Integer.parseInt(params[4]);
                    dev.expectedSize = Integer.parseInt(params[5]);
                    dev.opusChecksum = Long.parseLong(params[6]);
                    // "*DEV#opusfile#" is 14 characters. Fields "1", "10", "3", "200", "99999"
                    // give 15+1+2+1+1+1+3+1+5+1 = 31, so data starts at byte 31.
                    int headerLen = 15 + params[2].length() + params[3].length() + 1 + params[4].length() + 1 + params[5].length() + 1 + params[6].length() + 1;
                    int firstLen = data.length - headerLen;
                    if (dev.expectedSize < 0 || firstLen < 0 || firstLen > dev.expectedSize) {
                        AppLog.error("ble opus file data wrong!");
                        dev.receivedBytes = 0;
                        dev.opusBuffer = null;
                        return;
                    }
                    dev.receivedBytes = firstLen;
                    dev.opusBuffer = new byte[dev.expectedSize];
                    System.arraycopy(data, headerLen, dev.opusBuffer, 0, dev.receivedBytes);
                    // A part that arrives whole in the header packet goes straight to
                    // onOpusPacket; otherwise continuation packets fill the buffer.
                    if (dev.receivedBytes == dev.expectedSize) {
                        fileReceiver.onOpusPacket(false, true, dev.opusFileSn, dev.opusPackets, dev.opusPacket, dev.expectedSize, dev.opusChecksum, dev.opusBuffer);
                        dev.receivedBytes = 0;
                        dev.opusBuffer = null;
                        AppLog.debug("ble opus file done = " + dev.expectedSize);
                    }
                    // The acknowledgement follows the header packet whether or not the part is
                    // complete yet.
                    sendReply("opusfile", fromChild);
                }
            } else if (msg.startsWith("*DEV#wifi#")) {
                if (params.length >= 3) {
                    // Status 1 reports link details in fields 3 to 8. The reply is sent before
                    // they are read, so a packet with fewer than nine fields is acknowledged and
                    // then dropped by the catch.
                    int wifiStatus = Integer.parseInt(params[2]);
                    if (wifiStatus == 1) {
                        sendReply("wifi", fromChild);
                        String serverIp = params[3];
                        int serverPort = Integer.parseInt(params[4]);
                        String clientIp = params[5];
                        int clientPort = Integer.parseInt(params[6]);
                        String ssid = params[7];
                        String password = params[8];
                        fileReceiver.notifyWifiOpened(serverPort, clientPort, serverIp, clientIp, ssid, password);
                    } else if (wifiStatus == 0) {
                        sendReply("wifi", fromChild);
                        // Status 0 removes messages 1 and 3 queued on the file receiver's handler,
                        // then reports wifi status 6 to the receiver's listener when one is set.
                        fileReceiver.handler.removeMessages(1);
                        fileReceiver.handler.removeMessages(3);
                        BleEventSender wifiSender = fileReceiver.listener;
                        if (wifiSender != null) {
                            wifiSender.sendWifiStatus(6);
                        }
                    }
                }
            } else if (msg.startsWith("*DEV#version#")) {
                if (params.length == 4) {
                    // Both text fields are forwarded as received.
                    receiver.sendVersionInfo(params[2], params[3]);
                    sendReply("version", fromChild);
                }
            } else if (msg.startsWith("*DEV#battery#")) {
                if (params.length == 5) {
                    int left = Integer.parseInt(params[2]);
                    int right = Integer.parseInt(params[3]);
                    int caseBattery = Integer.parseInt(params[4]);
                    // Levels are taken in field order: left, right, case.
                    receiver.sendBatteryUpdate(left, right, caseBattery);
                    sendReply("battery", fromChild);
                }
            } else if (msg.startsWith("*DEV#volume#")) {
                if (params.length == 3) {
                    int volume = Integer.parseInt(params[2]);
                    // Several commands below only parse their fields and acknowledge. The getClass
                    // call makes a null receiver throw into the catch before the reply is sent.
                    receiver.getClass();
                    sendReply("volume", fromChild);
                }
            } else if (msg.startsWith("*DEV#play#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("play", fromChild);
                }
            } else if (msg.startsWith("*DEV#anc#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("anc", fromChild);
                }
            } else if (msg.startsWith("*DEV#eq#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("eq", fromChild);
                }
            } else if (msg.startsWith("*DEV#button#")) {
                if (params.length == 4) {
                    int button = Integer.parseInt(params[2]);
                    int action = Integer.parseInt(params[3]);
                    receiver.getClass();
                    sendReply("button", fromChild);
                }
            } else if (msg.startsWith("*DEV#default#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("default", fromChild);
                }
            } else if (msg.startsWith("*DEV#devrec#")) {
                // devrec is the only one of these parse-only handlers that sends no reply.
                if (params.length == 5) {
                    int state = Integer.parseInt(params[2]);
                    int channel = Integer.parseInt(params[3]);
                    int arg4 = Integer.parseInt(params[4]);
                    receiver.getClass();
                }
            } else if (msg.startsWith("*DEV#switch#")) {
                if (params.length == 3) {
                    int lang = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("switch", fromChild);
                }
            } else if (msg.startsWith("*DEV#record#")) {
                // The action is parsed before any length check, so a record packet with fewer than
                // three fields ends in the catch without a reply.
                int action = Integer.parseInt(params[2]);
                // Version 24 and above send a codec value instead of sample rate and channels,
                // using 7 fields, or 9 when a file serial and name follow. Below 24, a 7-field
                // packet is accepted only under version 20, and an 8-field packet that adds a
                // duration only from 20. A 10-field packet with file details is accepted below 24
                // at any version and goes to startRecording instead.
                if (dev.sdkVersion() >= 24) {
                    if (params.length == 7) {
                        int mode = Integer.parseInt(params[3]);
                        AudioFormat codec = AudioFormat.of(Long.parseLong(params[4]));
                        int recordType = Integer.parseInt(params[5]);
                        int durationMs = Integer.parseInt(params[6]);
                        receiver.sendRecordState(action, mode, codec, recordType, durationMs, 0, null);
                        sendReply("record", fromChild);
                    } else if (params.length == 9) {
                        int mode = Integer.parseInt(params[3]);
                        AudioFormat codec = AudioFormat.of(Long.parseLong(params[4]));
                        int recordType = Integer.parseInt(params[5]);
                        int durationMs = Integer.parseInt(params[6]);
                        int fileSN = Integer.parseInt(params[7]);
                        String fileName = params[8];
                        receiver.sendRecordState(action, mode, codec, recordType, durationMs, fileSN, fileName);
                        sendReply("record", fromChild);
                    } else {
                        // An unexpected field count is still acknowledged, so the queued request
                        // completes.
                        AppLog.error("record response parameter error");
                        sendReply("record", fromChild);
                    }
                } else {
                    if (params.length == 7 && dev.sdkVersion() < 20) {
                        int mode = Integer.parseInt(params[3]);
                        int sampleRate = Integer.parseInt(params[4]);
                        int channels = Integer.parseInt(params[5]);
                        int recordType = Integer.parseInt(params[6]);
                        // The older layouts are forwarded through the static plugin method, using
                        // the sender's plugin; the file serial and name are passed as 0 and null.
                        RenroviaBlePlugin.sendRecordState(receiver.plugin, action, mode, sampleRate, channels, recordType, 0, 0, null);
                        sendReply("record", fromChild);
                    } else if (params.length == 8 && dev.sdkVersion() >= 20) {
                        int mode = Integer.parseInt(params[3]);
                        int sampleRate = Integer.parseInt(params[4]);
                        int channels = Integer.parseInt(params[5]);
                        int recordType = Integer.parseInt(params[6]);
                        int durationMs = Integer.parseInt(params[7]);
                        RenroviaBlePlugin.sendRecordState(receiver.plugin, action, mode, sampleRate, channels, recordType, durationMs, 0, null);
                        sendReply("record", fromChild);
                    } else if (params.length == 10) {
                        int mode = Integer.parseInt(params[3]);
                        int sampleRate = Integer.parseInt(params[4]);
                        int channels = Integer.parseInt(params[5]);
                        int recordType = Integer.parseInt(params[6]);
                        int durationMs = Integer.parseInt(params[7]);
                        int fileSN = Integer.parseInt(params[8]);
                        String fileName = params[9];
                        receiver.startRecording(action, mode, sampleRate, channels, recordType, durationMs, fileSN, fileName);
                        sendReply("record", fromChild);
                    } else {
                        AppLog.error("record response parameter error");
                        sendReply("record", fromChild);
                    }
                }
                // Actions 1 and 3 mark the session as recording and every other action clears it.
                // This also runs when the field count was rejected above.
                if (action == 1 || action == 3) {
                    dev.setRecordingState(true);
                } else {
                    dev.setRecordingState(false);
                }
            } else if (msg.startsWith("*DEV#edr#")) {
                if (params.length == 5) {
                    int cmd = Integer.parseInt(params[2]);
                    String mac = params[3];
                    String name = params[4];
                    // Forwards the command code, address text and name unchanged to the classic
                    // pairing event.
                    receiver.sendClassicBluetoothPair(cmd, mac, name);
                    sendReply("edr", fromChild);
                }
            } else if (msg.startsWith("*DEV#call#")) {
                if (params.length == 4) {
                    int action = Integer.parseInt(params[2]);
                    String number = params[3];
                    receiver.getClass();
                    sendReply("call", fromChild);
                } else if (params.length == 3) {
                    int action = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("call", fromChild);
                }
            } else if (msg.startsWith("*DEV#sdkkey#")) {
                if (params.length >= 3) {
                    // The 16 key bytes are read from the raw packet at byte 12, right after
                    // "*DEV#sdkkey#", because they are binary. A packet shorter than 28 bytes
                    // throws into the catch. A failed check gets no reply.
                    byte[] key = new byte[16];
                    System.arraycopy(data, 12, key, 0, 16);
                    if (Auth.auth(dev.sdkKey, key)) {
                        sendReply("sdkkey", fromChild);
                        AppLog.info("SDK is loaded");
                    } else {
                        AppLog.info("SDK is wrong");
                    }
                }
            } else if (msg.startsWith("*DEV#algkey#")) {
                if (params.length >= 3) {
                    // Same layout as sdkkey: 16 raw bytes from offset 12 are passed on, and the
                    // packet is always acknowledged.
                    byte[] algKey = new byte[16];
                    System.arraycopy(data, 12, algKey, 0, 16);
                    NoiseCancellation.a(algKey);
                    sendReply("algkey", fromChild);
                    AppLog.info("Noise cancellation is loaded");
                }
            } else if (msg.startsWith("*DEV#appkey#")) {
                if (params.length >= 3) {
                    int status = Integer.parseInt(params[2]);
                    // A nonzero status removes the device from the client and reports error 5. The
                    // reply is sent in both cases.
                    if (status == 0) {
                        AppLog.info("App key is authorized");
                    } else {
                        client.removeDevice(device);
                        sender.sendError(5);
                        AppLog.info("App key is not authorized");
                    }
                    sendReply("appkey", fromChild);
                }
            } else if (msg.startsWith("*DEV#mem#")) {
                if (params.length == 4) {
                    // Four fields carry free then total, and a total of 0 suppresses the storage
                    // event. Six fields carry two total/free pairs in the opposite order.
                    long free = Long.parseLong(params[2]);
                    long total = Long.parseLong(params[3]);
                    if (total != 0) {
                        receiver.sendStorageInfo(free, total);
                    }
                    sendReply("mem", fromChild);
                } else if (params.length == 6) {
                    long total1 = Long.parseLong(params[2]);
                    long free1 = Long.parseLong(params[3]);
                    long total2 = Long.parseLong(params[4]);
                    long free2 = Long.parseLong(params[5]);
                    if (free1 != 0 || free2 != 0) {
                        receiver.getClass();
                    }
                    sendReply("mem", fromChild);
                }
            } else if (msg.startsWith("*DEV#format#")) {
                if (params.length == 3) {
                    sendReply("format", fromChild);
                }
            } else if (msg.startsWith("*DEV#fmtret#")) {
                if (params.length == 5) {
                    int status = Integer.parseInt(params[2]);
                    long total = Long.parseLong(params[3]);
                    long free = Long.parseLong(params[4]);
                    receiver.getClass();
                } else if (params.length == 8) {
                    int status1 = Integer.parseInt(params[2]);
                    int status2 = Integer.parseInt(params[5]);
                    long total1 = Long.parseLong(params[3]);
                    long free1 = Long.parseLong(params[4]);
                    long total2 = Long.parseLong(params[6]);
                    long free2 = Long.parseLong(params[7]);
                    receiver.getClass();
                }
            } else if (msg.startsWith("*DEV#bound#")) {
                if (params.length == 4) {
                    int boundStatus = Integer.parseInt(params[2]);
                    int defFlag = Integer.parseInt(params[3]);
                    if (fromChild) {
                        device = device.childDevice;
                    }
                    if (device != null) {
                        if (defFlag == 1) {
                            // Bit 0x40 of the flags follows the default flag. It is set when the
                            // fourth field is 1 and cleared with mask 0xBF otherwise, so flags
                            // 0x41 become 0x01.
                            device.flags = (byte) (device.flags | 0x40);
                        } else {
                            device.flags = (byte) (device.flags & 0xBF);
                        }
                    }
                    // The bound event is sent even when no device was found to update.
                    receiver.sendBoundUpdate(boundStatus == 0, defFlag == 1);
                    sendReply("bound", fromChild);
                }
            } else if (msg.startsWith("*DEV#unbound#")) {
                if (params.length == 4) {
                    int result = Integer.parseInt(params[2]);
                    if (fromChild) {
                        device = device.childDevice;
                    }
                    if (device != null) {
                        // Unbinding always clears bit 0x40.
                        device.flags = (byte) (device.flags & 0xBF);
                    }
                    receiver.sendBoundReleased(result == 0);
                    sendReply("unbound", fromChild);
                }
            } else if (msg.startsWith("*DEV#authsn#")) {
                // Below version 19 the device sends three values and the fourth argument is null;
                // from 19 a fourth value is included. Any other combination is ignored without a
                // reply.
                if (params.length == 5 && dev.sdkVersion() < 19) {
                    receiver.sendAuth(params[2], params[3], params[4], null);
                    sendReply("authsn", fromChild);
                } else if (params.length == 6 && dev.sdkVersion() >= 19) {
                    receiver.sendAuth(params[2], params[3], params[4], params[5]);
                    sendReply("authsn", fromChild);
                }
            } else if (msg.startsWith("*DEV#delfile#")) {
                if (params.length == 5) {
                    // Result code 0 means the deletion succeeded.
                    boolean deleted = Integer.parseInt(params[2]) == 0;
                    int requestId = Integer.parseInt(params[3]);
                    String filename = params[4];
                    fileReceiver.notifyPacketResult(requestId, filename, deleted);
                    sendReply("delfile", fromChild);
                }
            } else if (msg.startsWith("*DEV#btname#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("btname", fromChild);
                }
            } else if (msg.startsWith("*DEV#cbtname#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("cbtname", fromChild);
                }
            } else if (msg.startsWith("*DEV#blename#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("blename", fromChild);
                }
            } else if (msg.startsWith("*DEV#cblename#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("cblename", fromChild);
                }
            } else if (msg.startsWith("*DEV#offtime#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    int content = Integer.parseInt(params[3]);
                    receiver.getClass();
                    sendReply("offtime", fromChild);
                }
            } else if (msg.startsWith("*DEV#cofftime#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    int content = Integer.parseInt(params[3]);
                    receiver.getClass();
                    sendReply("cofftime", fromChild);
                }
            } else if (msg.startsWith("*DEV#rtc#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    // The reply goes out before the timestamp is parsed, so a bad timestamp still
                    // completes the request and only skips the log.
                    sendReply("rtc", fromChild);
                    long timestamp = Long.parseLong(params[3]);
                    AppLog.info("RTC set " + (status == 0 ? "success" : "fail") + ", time = " + timestamp);
                }
            } else if (msg.startsWith("*DEV#getlist#")) {
                if (params.length == 3) {
                    sendReply("getlist", fromChild);
                }
            } else if (msg.startsWith("*DEV#micgain#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    int channels = Integer.parseInt(params[3]);
                    int correction = Integer.parseInt(params[4]);
                    int offsetBase = Integer.parseInt(params[5]);
                    receiver.getClass();
                    sendReply("micgain", fromChild);
                }
            } else if (msg.startsWith("*DEV#cmicgain#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    int channels = Integer.parseInt(params[3]);
                    int correction = Integer.parseInt(params[4]);
                    int offsetBase = Integer.parseInt(params[5]);
                    receiver.getClass();
                    sendReply("cmicgain", fromChild);
                }
            } else if (msg.startsWith("*DEV#ostype#")) {
                if (params.length == 2) {
                    sendReply("ostype", fromChild);
                }
            } else if (msg.startsWith("*DEV#devpair#")) {
                if (params.length == 3) {
                    int result = Integer.parseInt(params[2]);
                    receiver.sendPairState(result == 0);
                    sendReply("devpair", fromChild);
                }
            } else if (msg.startsWith("*DEV#devunpair#")) {
                if (params.length == 3) {
                    int result = Integer.parseInt(params[2]);
                    receiver.sendUnpairState(result == 0);
                    sendReply("devunpair", fromChild);
                }
            } else if (msg.startsWith("*DEV#incharge#")) {
                if (params.length == 6) {
                    int result = Integer.parseInt(params[2]);
                    int status = Integer.parseInt(params[3]);
                    int charge = Integer.parseInt(params[4]);
                    int batt = Integer.parseInt(params[5]);
                    receiver.getClass();
                    sendReply("incharge", fromChild);
                }
            } else if (msg.startsWith("*DEV#epblestat#")) {
                if (params.length == 5) {
                    int result = Integer.parseInt(params[2]);
                    int arg1 = Integer.parseInt(params[3]);
                    int arg2 = Integer.parseInt(params[4]);
                    receiver.getClass();
                    sendReply("epblestat", fromChild);
                }
            } else if (msg.startsWith("*DEV#flashnote#")) {
                if (params.length == 3) {
                    int state = Integer.parseInt(params[2]);
                    // The short form reports only the state, with serial 0 and null name and
                    // format.
                    receiver.sendFlashNoteState(state, 0, null, null);
                    sendReply("flashnote", fromChild);
                } else if (params.length == 6) {
                    int state = Integer.parseInt(params[2]);
                    int fileSN = Integer.parseInt(params[3]);
                    String fileName = params[4];
                    AudioFormat audioFormat = AudioFormat.of(Long.parseLong(params[5]));
                    receiver.sendFlashNoteState(state, fileSN, fileName, audioFormat);
                    sendReply("flashnote", fromChild);
                }
            } else if (msg.startsWith("*DEV#recmark#")) {
                if (params.length == 3) {
                    int state = Integer.parseInt(params[2]);
                    // The short form passes -1 as the source and zeros for the position fields.
                    receiver.sendRecMarkState(state, null, 0, 0, 0, -1);
                    sendReply("recmark", fromChild);
                } else if (params.length == 8) {
                    int state = Integer.parseInt(params[2]);
                    int fileSN = Integer.parseInt(params[3]);
                    String fileName = params[4];
                    int index = Integer.parseInt(params[5]);
                    int offsetMs = Integer.parseInt(params[6]);
                    int source = Integer.parseInt(params[7]);
                    receiver.sendRecMarkState(state, fileName, fileSN, index, offsetMs, source);
                    sendReply("recmark", fromChild);
                }
            } else if (msg.startsWith("*DEV#filecmd#")) {
                if (params.length == 3) {
                    // The raw code is mapped through CodeMapper before logging, while the reply
                    // key keeps the raw text, for example "filecmd#7".
                    int errCode = CodeMapper.toState(Integer.parseInt(params[2]));
                    fileReceiver.getClass();
                    FileReceiver.logStopReason(errCode);
                    sendReply("filecmd#" + params[2], fromChild);
                }
            } else if (msg.startsWith("*DEV#custom#")) {
                if (params.length == 3) {
                    // The reply key includes the first code field, so each code completes its own
                    // request.
                    String secCode = params[2];
                    receiver.getClass();
                    sendReply("custom#" + params[2], fromChild);
                } else if (params.length == 4) {
                    String secCodeCur = params[2];
                    String secCodeOld = params[3];
                    receiver.getClass();
                    sendReply("custom#" + params[2], fromChild);
                }
            } else if (msg.startsWith("*DEV#netctrl#")) {
                if (params.length == 4) {
                    int opCode = Integer.parseInt(params[2]);
                    sendReply("netctrl", fromChild);
                }
            } else if (msg.startsWith("*DEV#netstate#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("netstate", fromChild);
                }
            } else if (msg.startsWith("*DEV#netinfo#")) {
                if (params.length == 7) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("netinfo", fromChild);
                }
            } else if (msg.startsWith("*DEV#serenvsw#")) {
                if (params.length == 5) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("serenvsw", fromChild);
                }
            } else if (msg.startsWith("*DEV#serintvlset#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("serintvlset", fromChild);
                }
            } else if (msg.startsWith("*DEV#serquery#")) {
                if (params.length == 7) {
                    int status = Integer.parseInt(params[2]);
                    // The last field is base64 text. Invalid input throws, and the packet is
                    // dropped before any reply.
                    byte[] urlBytes = Base64.getDecoder().decode(params[6]);
                    String url = new String(urlBytes);
                    sendReply("serquery", fromChild);
                }
            } else if (msg.startsWith("*DEV#serenvset#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    byte[] urlBytes = Base64.getDecoder().decode(params[5]);
                    String url = new String(urlBytes);
                    sendReply("serenvset", fromChild);
                }
            } else {
                // continuation packets of a pending stream frame or opus file
                if (msg.startsWith("*DEV#") || dev.frameBuffer == null) {
                    // Packets that match no command continue a pending transfer. A packet starting
                    // with "*DEV#", or arriving with no open stream frame, is treated as opus
                    // data, but only while an opus buffer is open. Otherwise it extends the stream
                    // frame.
                    if (!msg.startsWith("*DEV#opusfile#") && dev.opusBuffer != null) {
                        // Reaching exactly the declared size delivers the part. Overshooting
                        // discards it with a log. A shorter packet is appended and the counter
                        // advanced; for example, a 200-byte part with 120 bytes received completes
                        // with an 80-byte packet.
                        if (dev.receivedBytes + data.length == dev.expectedSize) {
                            System.arraycopy(data, 0, dev.opusBuffer, dev.receivedBytes, data.length);
                            fileReceiver.onOpusPacket(false, true, dev.opusFileSn, dev.opusPackets, dev.opusPacket, dev.expectedSize, dev.opusChecksum, dev.opusBuffer);
                            dev.receivedBytes = 0;
                            dev.opusBuffer = null;
                            AppLog.debug("ble opus file done = " + dev.expectedSize);
                        } else if (dev.receivedBytes + data.length > dev.expectedSize) {
                            AppLog.error("ble opus file data wrong!");
                            dev.receivedBytes = 0;
                            dev.opusBuffer = null;
                        } else {
                            System.arraycopy(data, 0, dev.opusBuffer, dev.receivedBytes, data.length);
                            dev.receivedBytes += data.length;
                        }
                    }
                } else {
                    // Same three cases for a stream frame. For a 320-byte frame with 180 bytes
                    // received, a 140-byte packet completes and delivers it, a 150-byte packet
                    // discards the frame, and a 100-byte packet leaves it open at 280.
                    if (dev.receivedBytes + data.length == dev.expectedSize) {
                        System.arraycopy(data, 0, dev.frameBuffer, dev.receivedBytes, data.length);
                        receiver.sendAudioStream(dev.frameBuffer, dev.frameChunkSize, dev.expectedSize);
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        AppLog.debug("frame done = " + dev.frameChunkSize + ", " + dev.expectedSize);
                    } else if (dev.receivedBytes + data.length > dev.expectedSize) {
                        AppLog.error("frame data wrong!");
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                    } else {
                        System.arraycopy(data, 0, dev.frameBuffer, dev.receivedBytes, data.length);
                        dev.receivedBytes += data.length;
                    }
                }
            }
        } catch (Exception e) {
            // Parse failures, index errors and null references from every handler land here and
            // are only logged. No reply is sent from here.
            Log.e("NvEasyBle", "ble data wrong!", e);
        }
    }

    /**
     * On a notification failure the device is removed from the client and error code 1 is reported
     * to the event sender. Unlike parseMessage, nothing here is caught.
     */
    @Override
    public final void onNotifyFailure(BleException failure) {
        AppLog.error("onNotifyFailure : " + failure);
        session.client.removeDevice(session.device);
        session.eventSender.sendError(1);
    }
}
