/*
 * Routes Android Handler messages for BLE links, a client's GATT results, file downloads, device
 * errors and MediaCodec input on the looper passed in, choosing a branch by kind and then by
 * message.what. Connection messages move a GATT link through retry, service discovery, ready and
 * teardown, updating BleConnection.state, the shared ConnectionRegistry and the plugin's connected
 * flag and events. Client messages handle timeouts and results for notify, write, read, indicate,
 * RSSI and MTU operations. After a successful notify setup they send a fixed sequence of start-up
 * commands. File messages step through a download queue under the receiver's lock, codec messages
 * queue input buffers and keep only the first failure, and scan messages forward found devices to
 * a weakly held presenter.
 */
package ble.handler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.media.MediaCodec;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nveasy.ble.Auth;
import com.nveasy.ble.NoiseCancellation;

import transport.BleClient;
import app.state.ConnectionState;
import error.BleException;
import error.BleStatusException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import app.util.AppLog;
import log.HexFormatter;
import app.core.BleRegistry;
import core.ConnectionManager;
import app.model.BleDevice;
import model.ConnectArgs;
import app.callback.HandlerHolder;
import app.renrovia.BleEventSender;
import app.renrovia.RenroviaBlePlugin;
import app.protocol.BleConnection;
import app.protocol.DeviceConnection;
import app.protocol.DeviceDataHandler;
import app.protocol.FileReceiver;
import app.protocol.GattCallback;
import app.protocol.MtuFailureCallback;
import app.protocol.MtuRequestTask;
import app.protocol.WriteFailureCallback;
import registry.ConnectionRegistry;
import scanner.BleScanPresenter;
import scan.DispatchTask;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One handler class serves several owners. kind picks the branch in handleMessage and fixes the
 * type target must have: 0 CodecSession, 1 BleConnection, 2 BleClient, 3 FileReceiver, 4
 * DeviceConnection, 5 HandlerHolder, and any other value a WeakReference to a BleScanPresenter. A
 * mismatched pair fails with ClassCastException on the first message, not at construction.
 */
public final class BleMessageHandler extends Handler {
    /**
     * Fixed at construction, so a handler never changes branch; the second constructor always sets
     * 6, which falls through to the default branch.
     */
    public final int kind;
    /**
     * Held strongly for kinds 0 to 5 and cast on every message; for the scan constructor it is a
     * WeakReference, so the handler does not keep the presenter reachable.
     */
    public final Object target;

    /**
     * The caller must pair kind with the matching target type, because handleMessage casts target
     * without checking it.
     */
    public BleMessageHandler(Object target, Looper looper, int kind) {
        super(looper);
        this.kind = kind;
        this.target = target;
    }

    /**
     * Wraps the presenter in a WeakReference; once the presenter is collected, get() returns null
     * and every later message is dropped by the default branch.
     */
    public BleMessageHandler(Looper looper, BleScanPresenter scanner) {
        super(looper);
        this.kind = 6;
        this.target = new WeakReference<>(scanner);
    }

    /**
     * Connection messages by what: 1 connect failure with retry, 2 disconnect teardown, 3
     * reconnect, 4 start service discovery, 5 discovery failure, 6 connected and service lookup, 7
     * timeout. Branches 1, 5 and 7 all end in state 4 and a connectFailed event; only the error
     * text and the cleanup steps differ.
     */
    private void handleConnectionMessage(Message message) {
        switch (message.what) {
            // Pending operations, timeouts and the GATT are released before the retry decision, so
            // a reconnect always starts from a closed link.
            case 1: {
                ((BleConnection) target).clearPendingOperations();
                ((BleConnection) target).removeTimeouts();
                ((BleConnection) target).closeGatt();
                BleConnection bleConnection = (BleConnection) target;
                int retryCount = bleConnection.retryCount;
                BleClient clientInstance = BleRegistry.clientInstance;
                // Retries only while retryCount is below 3. If the count starts at 0, a link gets
                // three delayed reconnects: a failure with count 2 raises it to 3 and posts a
                // reconnect, and the next failure falls through to the report below.
                if (retryCount < 3) {
                    Log.e("NvEasyBle", "Connect fail, try reconnect 3000 millisecond later");
                    BleConnection retrying = (BleConnection) target;
                    retrying.retryCount++;
                    Message obtainMessage = retrying.handler.obtainMessage();
                    // Message 3 on the connection's own handler re-enters this method, and case 3
                    // calls connectGatt with the already incremented count, 3000 ms after the
                    // failure.
                    obtainMessage.what = 3;
                    ((BleConnection) target).handler.sendMessageDelayed(obtainMessage, 3000L);
                    return;
                }
                // Final failure: state 4 is set and the connection is registered with the client
                // registry, the same steps taken for discovery failure and timeout.
                bleConnection.state = 4;
                clientInstance.registry.register(bleConnection);
                int requestId = ((ConnectArgs) message.obj).requestId;
                BleConnection failed = (BleConnection) target;
                GattCallback callback = failed.callback;
                // With no callback the failure is only recorded in state and registry; no event
                // reaches the plugin.
                if (callback != null) {
                    BleDevice deviceInfo = failed.device;
                    ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(callback.connection);
                    // The plugin is marked disconnected before the event is sent, so listeners
                    // reacting to connectFailed already see the flag cleared.
                    RenroviaBlePlugin plugin = callback.listener.plugin;
                    plugin.setConnected(false);
                    plugin.sendEvent(MapsKt.mapOf(
                            new Pair<>("type", "connectFailed"),
                            new Pair<>("deviceId", deviceInfo.mac()),
                            new Pair<>("error", "Gatt Exception Occurred! ")));
                }
                break;
            }
            case 2: {
                // Disconnect teardown: state 5 is set and the device key is removed from the
                // registry map under the registry lock, the same lock case 6 takes when it
                // inserts.
                BleConnection bleConnection = (BleConnection) target;
                bleConnection.state = 5;
                ConnectionRegistry registry = BleRegistry.clientInstance.registry;
                synchronized (registry) {
                    registry.connections.remove(bleConnection.device.key());
                }
                ((BleConnection) target).clearBuffers();
                ((BleConnection) target).removeTimeouts();
                ((BleConnection) target).closeGatt();
                // Waits until no other thread holds the connection lock
                synchronized ((BleConnection) target) {
                }
                ((BleConnection) target).clearCallbacks();
                ((BleConnection) target).resetCharacteristics();
                ((BleConnection) target).handler.removeCallbacksAndMessages(null);
                boolean active = ((ConnectArgs) message.obj).active;
                BleConnection disconnected = (BleConnection) target;
                GattCallback callback = disconnected.callback;
                // Without a callback the teardown stops here: no manager call, no event and no MTU
                // queue reset.
                if (callback != null) {
                    ConnectionManager manager = (ConnectionManager) ConnectionManager.getInstance().connections;
                    DeviceConnection deviceConnection = callback.connection;
                    // The device connection is disconnected and then dropped from the manager, and
                    // for a device reporting capability 21 the child's connection found by the
                    // manager is disconnected too.
                    manager.disconnect(deviceConnection);
                    ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(deviceConnection);
                    // For a device reporting capability 21, the connection of its childDevice is
                    // disconnected as well.
                    if (deviceConnection.device.supports(21)) {
                        DeviceConnection linked = ((ConnectionManager) ConnectionManager.getInstance().connections)
                                .findConnection(deviceConnection.device.childDevice);
                        ((ConnectionManager) ConnectionManager.getInstance().connections).disconnect(linked);
                    }
                    BleDevice deviceInfo = callback.device;
                    // Clears both the connected flag and the plugin's current device before
                    // sending deviceDisconnected, so later plugin-level battery or version queries
                    // find no device.
                    RenroviaBlePlugin plugin = callback.listener.plugin;
                    plugin.setConnected(false);
                    plugin.setBleDevice(null);
                    plugin.sendEvent(MapsKt.mapOf(
                            new Pair<>("type", "deviceDisconnected"),
                            new Pair<>("deviceId", deviceInfo.mac())));
                    // The MTU queue on the device connection is emptied, its registry reference
                    // cleared and its timeout task cancelled, so no queued MTU request or its
                    // timeout outlives the link.
                    BleClient mtuQueue = deviceConnection.mtuQueue;
                    mtuQueue.queue.clear();
                    mtuQueue.registry = null;
                    mtuQueue.handler.removeCallbacks(mtuQueue.timeoutTask);
                    return;
                }
                break;
            }
            case 3: {
                // Reconnect posted by case 1 reuses the stored device, callback and retry count,
                // so the count keeps growing across attempts.
                BleConnection bleConnection = (BleConnection) target;
                bleConnection.connectGatt(bleConnection.device, bleConnection.callback, bleConnection.retryCount);
                return;
            }
            case 4: {
                // A missing gatt and a false return from discoverServices both post message 5 to
                // run the discovery-failure path; when discovery starts, nothing more happens
                // here.
                BleConnection bleConnection = (BleConnection) target;
                BluetoothGatt gatt = bleConnection.gatt;
                if (gatt != null) {
                    if (!gatt.discoverServices()) {
                        Message obtainMessage3 = ((BleConnection) target).handler.obtainMessage();
                        obtainMessage3.what = 5;
                        ((BleConnection) target).handler.sendMessage(obtainMessage3);
                        return;
                    }
                    break;
                }
                Message obtainMessage2 = bleConnection.handler.obtainMessage();
                obtainMessage2.what = 5;
                ((BleConnection) target).handler.sendMessage(obtainMessage2);
                return;
            }
            case 5: {
                ((BleConnection) target).clearPendingOperations();
                ((BleConnection) target).removeTimeouts();
                ((BleConnection) target).closeGatt();
                BleConnection bleConnection = (BleConnection) target;
                bleConnection.state = 4;
                BleRegistry.clientInstance.registry.register(bleConnection);
                BleConnection failed = (BleConnection) target;
                GattCallback callback = failed.callback;
                if (callback != null) {
                    BleDevice deviceInfo = failed.device;
                    ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(callback.connection);
                    RenroviaBlePlugin plugin = callback.listener.plugin;
                    plugin.setConnected(false);
                    plugin.sendEvent(MapsKt.mapOf(
                            new Pair<>("type", "connectFailed"),
                            new Pair<>("deviceId", deviceInfo.mac()),
                            new Pair<>("error", "GATT discover services exception occurred!")));
                    return;
                }
                break;
            }
            case 6: {
                // Connected: state becomes 3 and shouldReconnect is cleared before the connection
                // is registered.
                BleConnection bleConnection = (BleConnection) target;
                bleConnection.state = 3;
                bleConnection.shouldReconnect = false;
                BleClient clientInstance = BleRegistry.clientInstance;
                clientInstance.registry.register(bleConnection);
                ConnectionRegistry registry = clientInstance.registry;
                BleConnection connected = (BleConnection) target;
                // Inserts under the registry lock only when the key is absent, so an entry already
                // stored for the same device key is kept rather than replaced.
                synchronized (registry) {
                    if (!registry.connections.containsKey(connected.device.key())) {
                        registry.connections.put(connected.device.key(), connected);
                    }
                }
                // The request id from the connect arguments is carried into the ConnectionState
                // built below.
                int requestId = ((ConnectArgs) message.obj).requestId;
                BleConnection current = (BleConnection) target;
                GattCallback callback = current.callback;
                if (callback != null) {
                    BleDevice deviceInfo = current.device;
                    BluetoothGatt gatt = current.gatt;
                    DeviceConnection owner = callback.connection;
                    ConnectionRegistry ownerRegistry = owner.client.registry;
                    // Services are read from the gatt of the connection that the owner's client
                    // registry finds for this device, not from current.gatt.
                    BleConnection found = ownerRegistry != null ? ownerRegistry.findConnectionFor(deviceInfo) : null;
                    BluetoothGatt foundGatt = found != null ? found.gatt : null;
                    List<BluetoothGattService> services = foundGatt != null ? foundGatt.getServices() : null;
                    // Each service is matched against three UUIDs and the characteristics of every
                    // service, matched or not, against six, so a characteristic is taken from
                    // whichever service carries it; a later match overwrites an earlier one.
                    // Matching ignores case.
                    for (BluetoothGattService bluetoothGattService : services) {
                        if ("06068d0c-6b97-11ef-b864-0240ac120002"
                                .equalsIgnoreCase(bluetoothGattService.getUuid().toString())) {
                            owner.primaryService = bluetoothGattService;
                        } else if ("0000180f-0000-1000-8000-00805f9b34fb"
                                .equalsIgnoreCase(bluetoothGattService.getUuid().toString())) {
                            owner.batteryService = bluetoothGattService;
                        } else if ("00239a6f-c616-89bb-3374-f05af588a7b3"
                                .equalsIgnoreCase(bluetoothGattService.getUuid().toString())) {
                            owner.otaService = bluetoothGattService;
                        }
                        for (BluetoothGattCharacteristic next : bluetoothGattService.getCharacteristics()) {
                            if ("06068d1c-6b97-11ef-b864-0241ac120002"
                                    .equalsIgnoreCase(next.getUuid().toString())) {
                                owner.primaryRead = next;
                            } else if ("06068d2c-6b97-11ef-b864-0242ac120002"
                                    .equalsIgnoreCase(next.getUuid().toString())) {
                                owner.primaryWrite = next;
                            } else if ("06068d3c-6b97-11ef-b864-0243ac120002"
                                    .equalsIgnoreCase(next.getUuid().toString())) {
                                owner.primaryMonitor = next;
                            } else if ("00002a19-0000-1000-8000-00805f9b34fb"
                                    .equalsIgnoreCase(next.getUuid().toString())) {
                                owner.batteryLevel = next;
                            } else if ("00239a7f-c616-89bb-3374-f15af588a7b3"
                                    .equalsIgnoreCase(next.getUuid().toString())) {
                                owner.otaWrite = next;
                            } else if ("00239a8f-c616-89bb-3374-f25af588a7b3"
                                    .equalsIgnoreCase(next.getUuid().toString())) {
                                owner.otaNotify = next;
                            }
                        }
                    }
                    // complete needs all four primary fields and both battery fields; e.g. the
                    // primary service with all three primary characteristics but no battery level
                    // still gives false.
                    boolean complete;
                    if (owner.primaryService != null && owner.primaryWrite != null
                            && owner.primaryRead != null && owner.primaryMonitor != null) {
                        complete = true;
                    } else {
                        Log.w("NvEasyBle", "primary service or characteristic lost");
                        complete = false;
                    }
                    if (owner.batteryService == null || owner.batteryLevel == null) {
                        Log.w("NvEasyBle", "battery service or characteristic lost");
                        complete = false;
                    }
                    // ready copies complete only when the service and both characteristics of the
                    // OTA group are present, so all three groups must be found for the link to
                    // proceed.
                    boolean ready = false;
                    if (owner.otaService != null && owner.otaNotify != null && owner.otaWrite != null) {
                        ready = complete;
                    } else {
                        Log.w("NvEasyBle", "OTA service or characteristic lost");
                    }
                    // A failed lookup removes the device from the owner's client and sends error
                    // code 1, and no MTU request is queued.
                    if (!ready) {
                        owner.client.removeDevice(owner.device);
                        owner.eventSender.sendError(1);
                        return;
                    }
                    // The state is built from this connection's callback, device and gatt, not
                    // from the registry lookup used for the services.
                    ConnectionState attempt = new ConnectionState(callback, deviceInfo, gatt, requestId);
                    // A complete connection continues only through the MTU queue, and the request
                    // id from the connect arguments travels in the ConnectionState.
                    owner.mtuQueue.enqueue(new MtuRequestTask(owner, attempt));
                    return;
                }
                break;
            }
            case 7: {
                // Timeout: the GATT is disconnected while holding the connection's lock, then
                // timeouts are removed and the GATT closed. Unlike cases 1 and 5, pending
                // operations are not cleared here.
                BleConnection locked = (BleConnection) target;
                synchronized (locked) {
                    BluetoothGatt gatt = locked.gatt;
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                }
                ((BleConnection) target).removeTimeouts();
                ((BleConnection) target).closeGatt();
                BleConnection bleConnection = (BleConnection) target;
                // State 4 and registration, then a connectFailed event with the timeout text when
                // a callback exists.
                bleConnection.state = 4;
                BleRegistry.clientInstance.registry.register(bleConnection);
                BleConnection failed = (BleConnection) target;
                GattCallback callback = failed.callback;
                if (callback != null) {
                    BleDevice deviceInfo = failed.device;
                    ((ConnectionManager) ConnectionManager.getInstance().connections).removeConnection(callback.connection);
                    RenroviaBlePlugin plugin = callback.listener.plugin;
                    plugin.setConnected(false);
                    plugin.sendEvent(MapsKt.mapOf(
                            new Pair<>("type", "connectFailed"),
                            new Pair<>("deviceId", deviceInfo.mac()),
                            new Pair<>("error", "Timeout Exception Occurred!")));
                    return;
                }
                break;
            }
            default:
                // Unknown what values go to the Handler base method, which does nothing by
                // default.
                super.handleMessage(message);
                return;
        }
    }

    /**
     * File messages by what; branches that read or move the download position hold
     * fileReceiver.lock, so downloadIndex and downloadPacketIndex are read together with other
     * code that holds the same lock.
     */
    private void handleFileMessage(Message message) {
        FileReceiver fileReceiver;
        // Request timeout: over BLE, with the receiver not stopped and a valid index, an opus ack
        // with code 2 is sent for the current file's sn and packet index.
        if (message.what == 1) {
            fileReceiver = ((FileReceiver) target);
            synchronized (fileReceiver.lock) {
                if (!fileReceiver.useWifi && !fileReceiver.stopped && fileReceiver.isValidIndex(fileReceiver.downloadIndex)) {
                    fileReceiver.sendOpusAck(2, fileReceiver.downloadQueue.get(fileReceiver.downloadIndex).sn, fileReceiver.downloadPacketIndex);
                }
                // The error is reported even when no ack was sent: code 4 when using wifi, 3
                // otherwise.
                fileReceiver.reportFileError(fileReceiver.useWifi ? 4 : 3, "files request timeout");
            }
        } else if (message.what == 2) {
            fileReceiver = ((FileReceiver) target);
            synchronized (fileReceiver.lock) {
                // Advances to the next file: e.g. index 2 becomes 3 and packet index resets to 1,
                // then indexOfFile(3) gives the position actually used. An invalid result ends the
                // download through finishDownload.
                fileReceiver.downloadIndex++;
                fileReceiver.downloadPacketIndex = 1;
                fileReceiver.downloadIndex = fileReceiver.indexOfFile(fileReceiver.downloadIndex);
                if (fileReceiver.isValidIndex(fileReceiver.downloadIndex)) {
                    // The wifi file command is used only when the transport's device reports
                    // capability 22; otherwise an opus ack with code 0 is sent even when useWifi
                    // is set.
                    if (fileReceiver.useWifi && fileReceiver.transport.device != null
                            && fileReceiver.transport.device.supports(22)) {
                        fileReceiver.sendFileCommand(0, fileReceiver.downloadQueue.get(fileReceiver.downloadIndex).sn, fileReceiver.downloadPacketIndex, false);
                    } else {
                        fileReceiver.sendOpusAck(0, fileReceiver.downloadQueue.get(fileReceiver.downloadIndex).sn, fileReceiver.downloadPacketIndex);
                    }
                } else {
                    fileReceiver.finishDownload();
                }
            }
        } else if (message.what == 3) {
            // Wifi operation timeout reports code 5 without taking the lock.
            fileReceiver = ((FileReceiver) target);
            fileReceiver.reportFileError(5, "wifi operation timeout");
        } else if (message.what == 4) {
            fileReceiver = ((FileReceiver) target);
            // Resend over wifi of the current file's current packet, skipped when stopped or when
            // the index is invalid.
            synchronized (fileReceiver.lock) {
                if (fileReceiver.useWifi && !fileReceiver.stopped && fileReceiver.isValidIndex(fileReceiver.downloadIndex)) {
                    fileReceiver.resendOpusPacket(fileReceiver.downloadQueue.get(fileReceiver.downloadIndex).sn, fileReceiver.downloadPacketIndex);
                }
            }
        } else if (message.what == 5) {
            fileReceiver = ((FileReceiver) target);
            // File list timeout reports code 1.
            fileReceiver.reportFileError(1, "files list request timeout");
        } else if (message.what == 6) {
            fileReceiver = ((FileReceiver) target);
            // Same wifi file command as the next-file path, but with the last flag true, for the
            // current file and packet.
            synchronized (fileReceiver.lock) {
                if (fileReceiver.useWifi && !fileReceiver.stopped && fileReceiver.isValidIndex(fileReceiver.downloadIndex)) {
                    fileReceiver.sendFileCommand(0, fileReceiver.downloadQueue.get(fileReceiver.downloadIndex).sn, fileReceiver.downloadPacketIndex, true);
                }
            }
        } else if (message.what == 7) {
            fileReceiver = ((FileReceiver) target);
            synchronized (fileReceiver.lock) {
                // The wifi address comes from message.obj; the send happens only on wifi with a
                // valid index.
                if (fileReceiver.useWifi && fileReceiver.isValidIndex(fileReceiver.downloadIndex)) {
                    String address = (String) message.obj;
                    fileReceiver.wifiManager.send(address, true);
                }
            }
        } else if (message.what == 8) {
            fileReceiver = ((FileReceiver) target);
            // arg1 carries the file index and obj the file name; without a listener the deletion
            // is dropped.
            int fileIndex = message.arg1;
            String filename = (String) message.obj;
            BleEventSender sender = fileReceiver.listener;
            if (sender != null) {
                sender.sendFileDeleted(fileIndex, filename, false);
            }
        }
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        // Each kind casts target to its own type; a wrong pairing surfaces here as a
        // ClassCastException.
        switch (kind) {
            case 0: {
                // Codec input: what 1 plain buffer, 2 encrypted buffer, 3 flush, 4 parameters,
                // anything else recorded as an error.
                CodecSession session = (CodecSession) target;
                // Stays null for every case except 1 and 2, so only buffers taken from message.obj
                // are returned to the pool below.
                CodecBuffer codecBuffer = null;
                switch (message.what) {
                    case 1: {
                        codecBuffer = (CodecBuffer) message.obj;
                        int index = codecBuffer.index;
                        int size = codecBuffer.size;
                        long presentationTimeUs = codecBuffer.presentationTimeUs;
                        int flags = codecBuffer.flags;
                        try {
                            // The offset is always 0; size, timestamp and flags come from the
                            // pooled CodecBuffer.
                            session.codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
                        } catch (RuntimeException e) {
                            // Stores the error only while firstError is empty: compareAndSet
                            // succeeds on null, and when it fails because another thread stored
                            // first, get() is non-null and the loop ends. So the earliest failure
                            // is kept and later ones are dropped.
                            AtomicReference<Throwable> atomicReference = session.firstError;
                            while (!atomicReference.compareAndSet(null, e) && atomicReference.get() == null) {
                            }
                        }
                        break;
                    }
                    case 2: {
                        codecBuffer = (CodecBuffer) message.obj;
                        int index = codecBuffer.index;
                        MediaCodec.CryptoInfo cryptoInfo = codecBuffer.cryptoInfo;
                        long presentationTimeUs = codecBuffer.presentationTimeUs;
                        int flags = codecBuffer.flags;
                        try {
                            // Secure queueing is serialized on a static lock shared by every
                            // session.
                            synchronized (CodecSession.lock) {
                                session.codec.queueSecureInputBuffer(index, 0, cryptoInfo, presentationTimeUs, flags);
                            }
                        } catch (RuntimeException e2) {
                            AtomicReference<Throwable> atomicReference2 = session.firstError;
                            while (!atomicReference2.compareAndSet(null, e2) && atomicReference2.get() == null) {
                            }
                        }
                        break;
                    }
                    case 3:
                        // Flush is passed to the session's lifecycle object rather than to the
                        // codec directly.
                        session.lifecycle.flush();
                        break;
                    case 4: {
                        Bundle bundle = (Bundle) message.obj;
                        try {
                            // A failure applying the Bundle is kept as firstError in the same way
                            // as a failed queue call.
                            session.codec.setParameters(bundle);
                        } catch (RuntimeException e3) {
                            AtomicReference<Throwable> atomicReference4 = session.firstError;
                            while (!atomicReference4.compareAndSet(null, e3) && atomicReference4.get() == null) {
                            }
                        }
                        break;
                    }
                    default: {
                        AtomicReference<Throwable> atomicReference3 = session.firstError;
                        // The error text is the bare what value, e.g. what 9 records
                        // IllegalStateException("9").
                        IllegalStateException illegalStateException = new IllegalStateException(String.valueOf(message.what));
                        while (!atomicReference3.compareAndSet(null, illegalStateException) && atomicReference3.get() == null) {
                        }
                        break;
                    }
                }
                // The buffer goes back to the static pool under the pool's lock only after the
                // codec call, so a sender must not reuse a CodecBuffer after posting it.
                if (codecBuffer != null) {
                    ArrayDeque<CodecBuffer> arrayDeque = CodecSession.pool;
                    synchronized (arrayDeque) {
                        arrayDeque.add(codecBuffer);
                    }
                }
                return;
            }
            case 1:
                handleConnectionMessage(message);
                return;
            case 2: {
                // Client results: 17, 33, 49, 65, 81 and 97 are timeouts, and the next number up
                // is the matching result.
                BleClient bleClient = (BleClient) target;
                // Results for 34, 50, 66, 82 and 98 remove the pending timeout with the number one
                // lower from this handler.
                Handler timeoutHandler = bleClient.handler;
                super.handleMessage(message);
                switch (message.what) {
                    case 17: {
                        // Notify timeout: the data handler, when present, gets a plain
                        // BleException.
                        DeviceDataHandler dataHandler = (DeviceDataHandler) message.obj;
                        if (dataHandler != null) {
                            dataHandler.onNotifyFailure(new BleException());
                        }
                        break;
                    }
                    case 18: {
                        // onNotifyStarted runs before the status is checked, whatever the outcome.
                        bleClient.onNotifyStarted();
                        DeviceDataHandler dataHandler = (DeviceDataHandler) message.obj;
                        // getInt returns 0 for a missing key, the same value as GATT_SUCCESS, so a
                        // bundle without notify_status counts as success.
                        int notifyStatus = message.getData().getInt("notify_status");
                        if (dataHandler != null) {
                            if (notifyStatus == BluetoothGatt.GATT_SUCCESS) {
                                DeviceConnection connection = dataHandler.session;
                                BleEventSender eventSender = connection.eventSender;
                                BleDevice device = connection.device;
                                RenroviaBlePlugin plugin = eventSender.plugin;
                                // On success the order is fixed: deviceReady event, battery and
                                // version queries, key exchange, noise key, rtc and ostype.
                                plugin.sendEvent(MapsKt.mapOf(new Pair<>("type", "deviceReady")));
                                ConnectionManager sdk = plugin.getSdk();
                                if (sdk != null) {
                                    BleDevice current = plugin.getBleDevice();
                                    // Battery and version queries go to the connection the manager
                                    // finds for plugin.bleDevice, which need not be the connection
                                    // that raised this notify. With no match they are skipped with
                                    // a warning.
                                    DeviceConnection found = ((ConnectionManager) sdk.connections).findConnection(current);
                                    if (found == null) {
                                        Log.w("NvEasyBle", "This device not connect(queryBattery)!");
                                    } else {
                                        // Every start-up command is sent by name with the same
                                        // true flag and 250 as its last two arguments.
                                        found.sendCommand("battery", "*APP#battery#".getBytes(), true, 250);
                                    }
                                }
                                ConnectionManager sdk2 = plugin.getSdk();
                                if (sdk2 != null) {
                                    BleDevice current = plugin.getBleDevice();
                                    DeviceConnection found = ((ConnectionManager) sdk2.connections).findConnection(current);
                                    if (found == null) {
                                        Log.w("NvEasyBle", "This device not connect(queryVersion)!");
                                    } else {
                                        found.sendCommand("version", "*APP#version#".getBytes(), true, 250);
                                    }
                                }
                                // Key exchange by firmware level: sdkVersion 21 or above sends the
                                // encrypted app key, e.g. 20 takes the SDK key path instead.
                                if (connection.sdkVersion() >= 21) {
                                    String appKey = connection.appKey;
                                    BleClient client = connection.client;
                                    // The app key must be non-empty and exactly 16 characters; a
                                    // missing or wrong-length key removes the device and sends
                                    // error code 5.
                                    if (!TextUtils.isEmpty(appKey) && appKey.length() == 16) {
                                        try {
                                            byte[] encrypted = Auth.encrypt(appKey.getBytes());
                                            // 12 bytes for "*APP#appkey#" plus the encrypted key
                                            // plus 1 for the closing "#", so array() returns
                                            // exactly the filled bytes; e.g. a 32-byte cipher
                                            // gives 45.
                                            ByteBuffer buffer = ByteBuffer.allocate(encrypted.length + 13);
                                            buffer.put("*APP#appkey#".getBytes())
                                                    .put(encrypted)
                                                    .put("#".getBytes());
                                            connection.sendCommand("appkey", buffer.array(), true, 250);
                                        } catch (Exception e) {
                                            // Any exception from encryption or sending is handled
                                            // like an invalid key: device removed and error code
                                            // 5.
                                            client.removeDevice(device);
                                            eventSender.sendError(5);
                                            Log.e("NvEasyBle", "App key is error!");
                                        }
                                    } else {
                                        client.removeDevice(device);
                                        eventSender.sendError(5);
                                        Log.e("NvEasyBle", "App key is wrong!");
                                    }
                                } else {
                                    try {
                                        byte[] sdkKey = Auth.init();
                                        // Only a 16-byte key is copied into connection.sdkKey and
                                        // sent; any other length is only logged and the connection
                                        // stays.
                                        if (sdkKey != null && sdkKey.length == 16) {
                                            System.arraycopy(sdkKey, 0, connection.sdkKey, 0, sdkKey.length);
                                            // 12 bytes for "*APP#sdkkey#" plus 16 key bytes plus
                                            // the closing "#" fill exactly 29.
                                            ByteBuffer buffer = ByteBuffer.allocate(29);
                                            buffer.put("*APP#sdkkey#".getBytes())
                                                    .put(sdkKey)
                                                    .put("#".getBytes());
                                            connection.sendCommand("sdkkey", buffer.array(), true, 250);
                                        } else {
                                            Log.w("NvEasyBle", "SDK key is wrong!");
                                        }
                                    } catch (Exception e) {
                                        Log.e("NvEasyBle", "SDK key is lost!");
                                    }
                                }
                                // Noise key for device type 1 or capability 27, skipped when
                                // NoiseCancellation.a already holds 16 bytes.
                                if (device.getType() == 1 || device.supports(27)) {
                                    byte[] loaded = NoiseCancellation.a;
                                    if (loaded != null && loaded.length == 16) {
                                        Log.i("NvEasyBle", "Noise cancellation has loaded");
                                    } else {
                                        try {
                                            byte[] noiseKey = NoiseCancellation.init();
                                            if (noiseKey != null && noiseKey.length == 16) {
                                                connection.sendNoiseKey(noiseKey);
                                            } else {
                                                Log.w("NvEasyBle", "Noise cancellation is wrong!");
                                            }
                                            // After an init call that returns, a is set to null
                                            // whether or not the key was sent; an exception is
                                            // only logged.
                                            NoiseCancellation.a = null;
                                        } catch (Exception e) {
                                            Log.e("NvEasyBle", "Noise cancellation is lost!");
                                        }
                                    }
                                }
                                if (device.getType() == 1 || device.supports(25)) {
                                    // Time in whole seconds: e.g. currentTimeMillis 12,345,678
                                    // gives "*APP#rtc#12345#".
                                    connection.sendCommand("rtc", ("*APP#rtc#"
                                            + System.currentTimeMillis() / 1000L + "#").getBytes(), true, 250);
                                }
                                if (connection.sdkVersion() >= 17) {
                                    // Independent of the key branch: any sdkVersion of 17 or above
                                    // also gets the ostype command with value 0.
                                    connection.sendCommand("ostype", "*APP#ostype#0#".getBytes(), true, 250);
                                }
                                break;
                            }
                            // A failed notify status is passed to the data handler as a
                            // BleStatusException carrying that status.
                            dataHandler.onNotifyFailure(new BleStatusException(notifyStatus));
                        }
                        break;
                    }
                    case 19: {
                        DeviceDataHandler dataHandler = (DeviceDataHandler) message.obj;
                        // Notify data: a value starting with the child prefix is unwrapped and
                        // parsed with true, any other value is parsed whole with false.
                        byte[] value = message.getData().getByteArray("notify_value");
                        if (dataHandler != null) {
                            try {
                                if (new String(value).startsWith("*DEV#child#")) {
                                    byte[] childData = null;
                                    // Child payload is wrapped in '<' ... '>' after the prefix
                                    if (value[11] == 60 && value[value.length - 2] == 62) {
                                        int length = value.length - 14;
                                        childData = new byte[length];
                                        System.arraycopy(value, 12, childData, 0, length);
                                    } else {
                                        Log.w("NvEasyBle", "child data is wrong!");
                                    }
                                    if (childData != null) {
                                        dataHandler.parseMessage(true, childData);
                                    }
                                    break;
                                }
                                dataHandler.parseMessage(false, value);
                            } catch (Exception e) {
                                Log.e("NvEasyBle", "ble receive data wrong!", e);
                            }
                        }
                        break;
                    }
                    case 33:
                        if (message.obj != null) {
                            throw new ClassCastException();
                        }
                        break;
                    case 34:
                        // Indicate result clears a pending indicate timeout before reading status.
                        timeoutHandler.removeMessages(33);
                        if (message.obj != null) {
                            throw new ClassCastException();
                        }
                        message.getData().getInt("indicate_status");
                        break;
                    case 35:
                        if (message.obj != null) {
                            throw new ClassCastException();
                        }
                        message.getData().getByteArray("indicate_value");
                        break;
                    case 49: {
                        // Write timeout: the callback, when present, gets a plain BleException.
                        WriteFailureCallback writeCallback = (WriteFailureCallback) message.obj;
                        if (writeCallback != null) {
                            writeCallback.onFailure(new BleException());
                        }
                        break;
                    }
                    case 50: {
                        // Write result: the pending write timeout is cleared, and only a
                        // non-success status reaches the callback as a BleStatusException.
                        timeoutHandler.removeMessages(49);
                        WriteFailureCallback writeCallback = (WriteFailureCallback) message.obj;
                        Bundle data = message.getData();
                        int writeStatus = data.getInt("write_status");
                        byte[] writeValue = data.getByteArray("write_value");
                        if (writeCallback != null) {
                            if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                                switch (writeCallback.mode) {
                                    case 0:
                                        // Mode 0 logs the written value: more than 40 bytes as
                                        // hex, e.g. 41 bytes, while 40 or fewer are logged as
                                        // text; any other mode logs a fixed OTA line.
                                        AppLog.info(new StringBuilder("onWriteSuccess : ")
                                                .append(writeValue.length > 40 ? HexFormatter.toHex(true, writeValue)
                                                        : new String(writeValue)).toString());
                                        break;
                                    default:
                                        AppLog.info("OTAUpdate onWriteSuccess : mCurrentPacketNumber = 0, mTotalPacketSize = 0");
                                        break;
                                }
                            } else {
                                writeCallback.onFailure(new BleStatusException(writeStatus));
                            }
                        }
                        break;
                    }
                    case 65:
                        if (message.obj != null) {
                            throw new ClassCastException();
                        }
                        break;
                    case 66: {
                        // Read result clears the pending read timeout.
                        timeoutHandler.removeMessages(65);
                        if (message.obj != null) {
                            throw new ClassCastException();
                        }
                        Bundle data = message.getData();
                        data.getInt("read_status");
                        data.getByteArray("read_value");
                        break;
                    }
                    case 81:
                        if (message.obj != null) {
                            throw new ClassCastException();
                        }
                        break;
                    case 82: {
                        // RSSI result clears the pending RSSI timeout.
                        timeoutHandler.removeMessages(81);
                        if (message.obj != null) {
                            throw new ClassCastException();
                        }
                        BaseBundle data = message.getData();
                        data.getInt("rssi_status");
                        data.getInt("rssi_value");
                        break;
                    }
                    case 97: {
                        // MTU timeout: the callback, when present, gets a plain BleException.
                        MtuFailureCallback mtuCallback = (MtuFailureCallback) message.obj;
                        if (mtuCallback != null) {
                            mtuCallback.onError(new BleException());
                        }
                        break;
                    }
                    case 98: {
                        // MTU result clears the pending MTU timeout; on success the owner's MTU
                        // queue is told the request named "MTU" is complete and the
                        // ConnectionState queued by the connected path finishes its request.
                        timeoutHandler.removeMessages(97);
                        MtuFailureCallback mtuCallback = (MtuFailureCallback) message.obj;
                        BaseBundle data = message.getData();
                        int mtuStatus = data.getInt("mtu_status");
                        data.getInt("mtu_value");
                        if (mtuCallback != null) {
                            if (mtuStatus == BluetoothGatt.GATT_SUCCESS) {
                                MtuRequestTask mtuTask = mtuCallback.mtuTask;
                                mtuTask.owner.mtuQueue.onRequestComplete("MTU");
                                mtuTask.connectionState.finishRequest();
                            } else {
                                // A failed MTU status goes to the callback as a
                                // BleStatusException.
                                mtuCallback.onError(new BleStatusException(mtuStatus));
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3:
                // File receiver messages are handled under the receiver's own lock where the
                // download position is read or changed.
                handleFileMessage(message);
                return;
            case 4: {
                DeviceConnection deviceConnection = (DeviceConnection) target;
                // Only what 1 acts: the device is removed from its client and error code 3 is
                // sent; other values are ignored.
                if (message.what == 1) {
                    deviceConnection.client.removeDevice(deviceConnection.device);
                    deviceConnection.eventSender.sendError(3);
                }
                return;
            }
            case 5: {
                Handler otaHandler = ((HandlerHolder) target).handler;
                int what = message.what;
                // What 1 first clears any pending 1 and 2 messages on the holder's handler; values
                // other than 1 and 2 are ignored.
                if (what == 1) {
                    otaHandler.removeMessages(2);
                    otaHandler.removeMessages(1);
                    throw null;
                }
                if (what != 2) {
                    return;
                }
                AppLog.info("OTAUpdate retry: 0");
                try {
                    throw null;
                } catch (Exception e4) {
                    Log.e("NvEasyBle", "OTAUpdate read ota file size is wrong!", e4);
                    otaHandler.removeMessages(1);
                    throw null;
                }
            }
            default: {
                // A collected presenter makes get() return null, and the message is dropped.
                BleScanPresenter scanner = (BleScanPresenter) ((WeakReference) target).get();
                // Only message 0 with a non-null BleDevice is handled.
                if (scanner != null && message.what == 0) {
                    BleDevice deviceInfo = (BleDevice) message.obj;
                    if (deviceInfo != null) {
                        // The found device is both posted to the presenter's main handler as a
                        // DispatchTask and passed to onDevice on this handler's looper.
                        scanner.mainHandler.post(new DispatchTask(scanner, deviceInfo));
                        if (TextUtils.isEmpty(null)) {
                            scanner.onDevice(deviceInfo);
                        } else {
                            if (!TextUtils.isEmpty(null)) {
                                deviceInfo.mac();
                                throw null;
                            }
                            scanner.onDevice(deviceInfo);
                        }
                    }
                }
                return;
            }
        }
    }
}
