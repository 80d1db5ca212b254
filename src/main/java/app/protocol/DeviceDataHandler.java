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

public final class DeviceDataHandler extends BaseMessageHandler {
    public final DeviceConnection session;

    public DeviceDataHandler(DeviceConnection session) {
        this.session = session;
    }

    public final void sendReply(String prefix, boolean forChild) {
        if (forChild) {
            prefix = prefix + "#child";
        }
        session.mtuQueue.onRequestComplete(prefix);
    }

    @Override
    public final void parseMessage(boolean isLongPacket, byte[] data) {
        DeviceConnection dev = session;
        BleEventSender sender = dev.eventSender;
        BleClient client = dev.client;
        BleDevice device = dev.device;

        try {
            String msg = new String(data);
            String[] params = msg.split("#");
            if (isLongPacket) {
                if (msg.startsWith("*DEV#connstate#") && params.length >= 6) {
                    boolean connected = Integer.parseInt(params[2]) == 1;
                    Integer.parseInt(params[3]);
                    String address = params[4];
                    if (connected) {
                        BleDevice childBleDevice = device.childDevice;
                        if (childBleDevice == null) {
                            int headerLen = 16 + params[2].length() + params[3].length() + 1 + params[4].length() + 1 + params[5].length() + 1;
                            int dataLen = Integer.parseInt(params[5]);

                            if (dataLen >= 0 && headerLen <= data.length && dataLen <= data.length - headerLen) {
                                // decode the base64 payload describing the child device
                                byte[] encoded = Arrays.copyOfRange(data, headerLen, headerLen + dataLen);
                                encoded = Base64.getDecoder().decode(encoded);
                                if (encoded.length >= 16) {
                                    byte[] macBytes = Arrays.copyOfRange(encoded, 3, 9);
                                    BluetoothDevice btDevice = client.adapter.getRemoteDevice(macBytes);
                                    childBleDevice = device.createChild(btDevice, encoded);
                                }
                            }
                        }
                        if (childBleDevice != null) {
                            DeviceConnection origChild = ((ConnectionManager) ConnectionManager.getInstance().connections).findConnection(device.childDevice);
                            if (origChild instanceof ChildDevice && ((ChildDevice) origChild).getParent() != dev) {
                                ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(origChild);
                            }
                            ChildDevice newChild = new ChildDevice(childBleDevice, dev);
                            ((ConnectionManager) ConnectionManager.getInstance().connections).add(newChild);
                            dev.child = newChild;
                        } else {
                            AppLog.error("failed to create child device!");
                        }
                    } else {
                        DeviceConnection childSession = ((ConnectionManager) ConnectionManager.getInstance().connections).findConnection(device.childDevice);
                        ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(childSession);
                        dev.child = null;
                    }
                    // always ends in the catch below
                    throw null;
                } else {
                    if (dev.child == null) {
                        Log.e("NvEasyBle", "child device not connect");
                    } else {
                        Log.e("NvEasyBle", "need call NvEasyBleManager.setChildCallback()");
                    }
                }
                return;
            }

            BleEventSender receiver = isLongPacket ? null : sender;
            FileReceiver fileReceiver = isLongPacket ? dev.child.getReceiver() : dev.fileReceiver;

            if (isLongPacket) {
                dev.child.getClass();
            }

            if (msg.startsWith("*DEV#stream#")) {
                if (params.length >= 5) {
                    dev.expectedSize = Integer.parseInt(params[2]);
                    dev.frameIndex = Integer.parseInt(params[3]);
                    int dataOffset = 13 + params[2].length() + params[3].length() + 1;
                    int firstLen = data.length - dataOffset;
                    if (dev.expectedSize < 0 || firstLen < 0 || firstLen > dev.expectedSize) {
                        AppLog.error("frame data wrong!");
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        return;
                    }
                    dev.frameBuffer = new byte[dev.expectedSize];
                    dev.receivedBytes = firstLen;
                    System.arraycopy(data, dataOffset, dev.frameBuffer, 0, dev.receivedBytes);
                    if (dev.receivedBytes == dev.expectedSize) {
                        receiver.sendAudioStream(dev.frameBuffer, dev.frameIndex, dev.expectedSize);
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        AppLog.debug("frame done = " + dev.frameIndex + ", " + dev.expectedSize);
                    } else if (dev.receivedBytes > dev.expectedSize) {
                        AppLog.error("frame data wrong!");
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        return;
                    }
                }
            } else if (msg.startsWith("*DEV#flist#")) {
                if (params.length == 4) {
                    fileReceiver.startFileList(Integer.parseInt(params[2]), Integer.parseInt(params[3]));
                }
            } else if (msg.startsWith("*DEV#listreq#")) {
                if (params.length >= 5) {
                    int chunkSize = Integer.parseInt(params[3]);
                    int chunkIndex = Integer.parseInt(params[2]);
                    int listOffset = 14 + params[2].length() + params[3].length() + 1 + params[4].length() + 1;
                    if (chunkSize < 0 || listOffset > data.length || chunkSize > data.length - listOffset) {
                        AppLog.error("file list data wrong!");
                        return;
                    }
                    byte[] chunk = new byte[chunkSize];
                    System.arraycopy(data, listOffset, chunk, 0, chunkSize);
                    fileReceiver.onFileListPacket(Long.parseLong(params[4]), chunk, chunkIndex, chunkSize);
                    sendReply("listreq", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#opusfile#")) {
                if (params.length >= 7) {
                    dev.opusMode = Integer.parseInt(params[2]);
                    dev.opusRate = Integer.parseInt(params[3]);
                    dev.opusDepth = Integer.parseInt(params[4]);
                    dev.expectedSize = Integer.parseInt(params[5]);
                    dev.opusTimestamp = Long.parseLong(params[6]);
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
                    if (dev.receivedBytes == dev.expectedSize) {
                        fileReceiver.onOpusPacket(false, true, dev.opusMode, dev.opusRate, dev.opusDepth, dev.expectedSize, dev.opusTimestamp, dev.opusBuffer);
                        dev.receivedBytes = 0;
                        dev.opusBuffer = null;
                        AppLog.debug("ble opus file done = " + dev.expectedSize);
                    }
                    sendReply("opusfile", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#wifi#")) {
                if (params.length >= 3) {
                    int wifiStatus = Integer.parseInt(params[2]);
                    if (wifiStatus == 1) {
                        sendReply("wifi", isLongPacket);
                        String ssid = params[3];
                        int frequency = Integer.parseInt(params[4]);
                        String password = params[5];
                        int port = Integer.parseInt(params[6]);
                        String path = params[7];
                        String folder = params[8];
                        fileReceiver.notifyWifiOpened(frequency, port, ssid, password, path, folder);
                    } else if (wifiStatus == 0) {
                        sendReply("wifi", isLongPacket);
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
                    receiver.sendVersionInfo(params[2], params[3]);
                    sendReply("version", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#battery#")) {
                if (params.length == 5) {
                    int mainPower = Integer.parseInt(params[2]);
                    int chargeLevel = Integer.parseInt(params[3]);
                    int chargeState = Integer.parseInt(params[4]);
                    receiver.sendBatteryUpdate(mainPower, chargeLevel, chargeState);
                    sendReply("battery", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#volume#")) {
                if (params.length == 3) {
                    int volume = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("volume", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#play#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("play", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#anc#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("anc", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#eq#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("eq", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#button#")) {
                if (params.length == 4) {
                    int button = Integer.parseInt(params[2]);
                    int action = Integer.parseInt(params[3]);
                    receiver.getClass();
                    sendReply("button", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#default#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("default", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#devrec#")) {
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
                    sendReply("switch", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#record#")) {
                int mode = Integer.parseInt(params[2]);
                if (dev.sdkVersion() >= 24) {
                    if (params.length == 7) {
                        int arg3 = Integer.parseInt(params[3]);
                        AudioFormat codec = AudioFormat.of(Long.parseLong(params[4]));
                        int arg5 = Integer.parseInt(params[5]);
                        int arg6 = Integer.parseInt(params[6]);
                        receiver.sendRecordState(mode, arg3, codec, arg5, arg6, 0, null);
                        sendReply("record", isLongPacket);
                    } else if (params.length == 9) {
                        int arg3 = Integer.parseInt(params[3]);
                        AudioFormat codec = AudioFormat.of(Long.parseLong(params[4]));
                        int arg5 = Integer.parseInt(params[5]);
                        int arg6 = Integer.parseInt(params[6]);
                        int arg7 = Integer.parseInt(params[7]);
                        String arg8 = params[8];
                        receiver.sendRecordState(mode, arg3, codec, arg5, arg6, arg7, arg8);
                        sendReply("record", isLongPacket);
                    } else {
                        AppLog.error("record response parameter error");
                        sendReply("record", isLongPacket);
                    }
                } else {
                    if (params.length == 7 && dev.sdkVersion() < 20) {
                        int arg3 = Integer.parseInt(params[3]);
                        int arg4 = Integer.parseInt(params[4]);
                        int arg5 = Integer.parseInt(params[5]);
                        int arg6 = Integer.parseInt(params[6]);
                        RenroviaBlePlugin.sendRecordState(receiver.plugin, mode, arg3, arg4, arg5, arg6, 0, 0, null);
                        sendReply("record", isLongPacket);
                    } else if (params.length == 8 && dev.sdkVersion() >= 20) {
                        int arg3 = Integer.parseInt(params[3]);
                        int arg4 = Integer.parseInt(params[4]);
                        int arg5 = Integer.parseInt(params[5]);
                        int arg6 = Integer.parseInt(params[6]);
                        int arg7 = Integer.parseInt(params[7]);
                        RenroviaBlePlugin.sendRecordState(receiver.plugin, mode, arg3, arg4, arg5, arg6, arg7, 0, null);
                        sendReply("record", isLongPacket);
                    } else if (params.length == 10) {
                        int arg3 = Integer.parseInt(params[3]);
                        int arg4 = Integer.parseInt(params[4]);
                        int arg5 = Integer.parseInt(params[5]);
                        int arg6 = Integer.parseInt(params[6]);
                        int arg7 = Integer.parseInt(params[7]);
                        int arg8 = Integer.parseInt(params[8]);
                        String arg9 = params[9];
                        receiver.startRecording(mode, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
                        sendReply("record", isLongPacket);
                    } else {
                        AppLog.error("record response parameter error");
                        sendReply("record", isLongPacket);
                    }
                }
                if (mode == 1 || mode == 3) {
                    dev.setRecordingState(true);
                } else {
                    dev.setRecordingState(false);
                }
            } else if (msg.startsWith("*DEV#edr#")) {
                if (params.length == 5) {
                    int cmd = Integer.parseInt(params[2]);
                    String mac = params[3];
                    String name = params[4];
                    receiver.sendClassicBluetoothPair(cmd, mac, name);
                    sendReply("edr", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#call#")) {
                if (params.length == 4) {
                    int action = Integer.parseInt(params[2]);
                    String number = params[3];
                    receiver.getClass();
                    sendReply("call", isLongPacket);
                } else if (params.length == 3) {
                    int action = Integer.parseInt(params[2]);
                    receiver.getClass();
                    sendReply("call", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#sdkkey#")) {
                if (params.length >= 3) {
                    byte[] key = new byte[16];
                    System.arraycopy(data, 12, key, 0, 16);
                    if (Auth.auth(dev.sdkKey, key)) {
                        sendReply("sdkkey", isLongPacket);
                        AppLog.info("SDK is loaded");
                    } else {
                        AppLog.info("SDK is wrong");
                    }
                }
            } else if (msg.startsWith("*DEV#algkey#")) {
                if (params.length >= 3) {
                    byte[] algKey = new byte[16];
                    System.arraycopy(data, 12, algKey, 0, 16);
                    NoiseCancellation.a(algKey);
                    sendReply("algkey", isLongPacket);
                    AppLog.info("Noise cancellation is loaded");
                }
            } else if (msg.startsWith("*DEV#appkey#")) {
                if (params.length >= 3) {
                    int status = Integer.parseInt(params[2]);
                    if (status == 0) {
                        AppLog.info("App key is authorized");
                    } else {
                        client.removeDevice(device);
                        sender.sendError(5);
                        AppLog.info("App key is not authorized");
                    }
                    sendReply("appkey", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#mem#")) {
                if (params.length == 4) {
                    long total = Long.parseLong(params[2]);
                    long free = Long.parseLong(params[3]);
                    if (free != 0) {
                        receiver.sendStorageInfo(total, free);
                    }
                    sendReply("mem", isLongPacket);
                } else if (params.length == 6) {
                    long total1 = Long.parseLong(params[2]);
                    long free1 = Long.parseLong(params[3]);
                    long total2 = Long.parseLong(params[4]);
                    long free2 = Long.parseLong(params[5]);
                    if (free1 != 0 || free2 != 0) {
                        receiver.getClass();
                    }
                    sendReply("mem", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#format#")) {
                if (params.length == 3) {
                    sendReply("format", isLongPacket);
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
                    if (isLongPacket) {
                        device = device.childDevice;
                    }
                    if (device != null) {
                        if (defFlag == 1) {
                            device.flags = (byte) (device.flags | 0x40);
                        } else {
                            device.flags = (byte) (device.flags & 0xBF);
                        }
                    }
                    receiver.sendBoundUpdate(boundStatus == 0, defFlag == 1);
                    sendReply("bound", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#unbound#")) {
                if (params.length == 4) {
                    int result = Integer.parseInt(params[2]);
                    if (isLongPacket) {
                        device = device.childDevice;
                    }
                    if (device != null) {
                        device.flags = (byte) (device.flags & 0xBF);
                    }
                    receiver.sendBoundReleased(result == 0);
                    sendReply("unbound", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#authsn#")) {
                if (params.length == 5 && dev.sdkVersion() < 19) {
                    receiver.sendAuth(params[2], params[3], params[4], null);
                    sendReply("authsn", isLongPacket);
                } else if (params.length == 6 && dev.sdkVersion() >= 19) {
                    receiver.sendAuth(params[2], params[3], params[4], params[5]);
                    sendReply("authsn", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#delfile#")) {
                if (params.length == 5) {
                    boolean deleted = Integer.parseInt(params[2]) == 0;
                    int requestId = Integer.parseInt(params[3]);
                    String filename = params[4];
                    fileReceiver.notifyPacketResult(requestId, filename, deleted);
                    sendReply("delfile", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#btname#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("btname", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#cbtname#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("cbtname", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#blename#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("blename", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#cblename#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    String name = params[3];
                    receiver.getClass();
                    sendReply("cblename", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#offtime#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    int content = Integer.parseInt(params[3]);
                    receiver.getClass();
                    sendReply("offtime", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#cofftime#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    int content = Integer.parseInt(params[3]);
                    receiver.getClass();
                    sendReply("cofftime", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#rtc#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("rtc", isLongPacket);
                    long timestamp = Long.parseLong(params[3]);
                    AppLog.info("RTC set " + (status == 0 ? "success" : "fail") + ", time = " + timestamp);
                }
            } else if (msg.startsWith("*DEV#getlist#")) {
                if (params.length == 3) {
                    sendReply("getlist", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#micgain#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    int channels = Integer.parseInt(params[3]);
                    int correction = Integer.parseInt(params[4]);
                    int offsetBase = Integer.parseInt(params[5]);
                    receiver.getClass();
                    sendReply("micgain", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#cmicgain#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    int channels = Integer.parseInt(params[3]);
                    int correction = Integer.parseInt(params[4]);
                    int offsetBase = Integer.parseInt(params[5]);
                    receiver.getClass();
                    sendReply("cmicgain", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#ostype#")) {
                if (params.length == 2) {
                    sendReply("ostype", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#devpair#")) {
                if (params.length == 3) {
                    int result = Integer.parseInt(params[2]);
                    receiver.sendPairState(result == 0);
                    sendReply("devpair", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#devunpair#")) {
                if (params.length == 3) {
                    int result = Integer.parseInt(params[2]);
                    receiver.sendUnpairState(result == 0);
                    sendReply("devunpair", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#incharge#")) {
                if (params.length == 6) {
                    int result = Integer.parseInt(params[2]);
                    int status = Integer.parseInt(params[3]);
                    int charge = Integer.parseInt(params[4]);
                    int batt = Integer.parseInt(params[5]);
                    receiver.getClass();
                    sendReply("incharge", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#epblestat#")) {
                if (params.length == 5) {
                    int result = Integer.parseInt(params[2]);
                    int arg1 = Integer.parseInt(params[3]);
                    int arg2 = Integer.parseInt(params[4]);
                    receiver.getClass();
                    sendReply("epblestat", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#flashnote#")) {
                if (params.length == 3) {
                    int val = Integer.parseInt(params[2]);
                    receiver.sendFlashNoteState(val, 0, null, null);
                    sendReply("flashnote", isLongPacket);
                } else if (params.length == 6) {
                    int val = Integer.parseInt(params[2]);
                    int sdkVer = Integer.parseInt(params[3]);
                    String sn = params[4];
                    AudioFormat audioFormat = AudioFormat.of(Long.parseLong(params[5]));
                    receiver.sendFlashNoteState(val, sdkVer, sn, audioFormat);
                    sendReply("flashnote", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#recmark#")) {
                if (params.length == 3) {
                    int markResult = Integer.parseInt(params[2]);
                    receiver.sendRecMarkState(markResult, null, 0, 0, 0, -1);
                    sendReply("recmark", isLongPacket);
                } else if (params.length == 8) {
                    int markResult = Integer.parseInt(params[2]);
                    int sdkVer = Integer.parseInt(params[3]);
                    String sn = params[4];
                    int dateMs = Integer.parseInt(params[5]);
                    int sessionId = Integer.parseInt(params[6]);
                    int recMode = Integer.parseInt(params[7]);
                    receiver.sendRecMarkState(markResult, sn, sdkVer, dateMs, sessionId, recMode);
                    sendReply("recmark", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#filecmd#")) {
                if (params.length == 3) {
                    int errCode = CodeMapper.toState(Integer.parseInt(params[2]));
                    fileReceiver.getClass();
                    FileReceiver.logStopReason(errCode);
                    sendReply("filecmd#" + params[2], isLongPacket);
                }
            } else if (msg.startsWith("*DEV#custom#")) {
                if (params.length == 3) {
                    String secCode = params[2];
                    receiver.getClass();
                    sendReply("custom#" + params[2], isLongPacket);
                } else if (params.length == 4) {
                    String secCodeCur = params[2];
                    String secCodeOld = params[3];
                    receiver.getClass();
                    sendReply("custom#" + params[2], isLongPacket);
                }
            } else if (msg.startsWith("*DEV#netctrl#")) {
                if (params.length == 4) {
                    int opCode = Integer.parseInt(params[2]);
                    sendReply("netctrl", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#netstate#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("netstate", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#netinfo#")) {
                if (params.length == 7) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("netinfo", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#serenvsw#")) {
                if (params.length == 5) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("serenvsw", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#serintvlset#")) {
                if (params.length == 4) {
                    int status = Integer.parseInt(params[2]);
                    sendReply("serintvlset", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#serquery#")) {
                if (params.length == 7) {
                    int status = Integer.parseInt(params[2]);
                    byte[] urlBytes = Base64.getDecoder().decode(params[6]);
                    String url = new String(urlBytes);
                    sendReply("serquery", isLongPacket);
                }
            } else if (msg.startsWith("*DEV#serenvset#")) {
                if (params.length == 6) {
                    int status = Integer.parseInt(params[2]);
                    byte[] urlBytes = Base64.getDecoder().decode(params[5]);
                    String url = new String(urlBytes);
                    sendReply("serenvset", isLongPacket);
                }
            } else {
                // continuation packets of a pending stream frame or opus file
                if (msg.startsWith("*DEV#") || dev.frameBuffer == null) {
                    if (!msg.startsWith("*DEV#opusfile#") && dev.opusBuffer != null) {
                        if (dev.receivedBytes + data.length == dev.expectedSize) {
                            System.arraycopy(data, 0, dev.opusBuffer, dev.receivedBytes, data.length);
                            fileReceiver.onOpusPacket(false, true, dev.opusMode, dev.opusRate, dev.opusDepth, dev.expectedSize, dev.opusTimestamp, dev.opusBuffer);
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
                    if (dev.receivedBytes + data.length == dev.expectedSize) {
                        System.arraycopy(data, 0, dev.frameBuffer, dev.receivedBytes, data.length);
                        receiver.sendAudioStream(dev.frameBuffer, dev.frameIndex, dev.expectedSize);
                        dev.receivedBytes = 0;
                        dev.frameBuffer = null;
                        AppLog.debug("frame done = " + dev.frameIndex + ", " + dev.expectedSize);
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
            Log.e("NvEasyBle", "ble data wrong!", e);
        }
    }

    @Override
    public final void onNotifyFailure(BleException failure) {
        AppLog.error("onNotifyFailure : " + failure);
        session.client.removeDevice(session.device);
        session.eventSender.sendError(1);
    }
}
