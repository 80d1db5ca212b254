/*
 * Bridges a Flutter app to a BLE device SDK: Dart calls arrive on a method channel and are routed
 * by onMethodCall to handlers that drive ConnectionManager, while device events go back to Dart
 * through an event channel via sendEvent. init must run first, because it sets sdk, and most
 * handlers do nothing without sdk. startScan checks runtime permissions first; if a system dialog
 * is needed, the call's result is parked in pendingPermissionResult and the scan continues from
 * onRequestPermissionsResult. connect picks a device from scannedDevices and stores it in
 * bleDevice, which the query, record, pairing and file handlers then target. Events are posted to
 * the main thread and dropped while Dart is not listening.
 */
package app.renrovia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import androidx.core.app.ActivityCompat

import ble.handler.BleMessageHandler

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.lang.reflect.InvocationTargetException
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import app.util.AppLog

import app.protocol.BleConnection
import app.protocol.DeviceConnection
import app.protocol.GattCallback

import transport.BleClient
import registry.ConnectionRegistry
import app.callback.HandlerHolder
import app.core.BleRegistry
import core.ConnectionManager
import app.model.BleDevice
import model.DownloadRequest
import cache.DeviceMap
import timeout.ScanTimeout
import scanner.BleScanPresenter
import scanner.BleScanner
import scanner.ScanStarter
import hardware.HardwareModels
import gatt.GattHelper

/**
 * Registered with the Flutter engine for the channels and, while an activity is present, with that
 * activity, which is what allows permission dialogs to be shown and their results received.
 */
class RenroviaBlePlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Set in onAttachedToEngine; init and ensureBlePermissions read it, so neither may run before
     * the engine attach.
     */
    lateinit var application: Application
    var methodChannel: MethodChannel? = null
    var eventChannel: EventChannel? = null
    /**
     * Null while Dart has no active listener; sendEvent then drops events rather than queueing
     * them.
     */
    var eventSink: EventChannel.EventSink? = null
    var activity: Activity? = null
    var activityBinding: ActivityPluginBinding? = null
    /**
     * Holds the startScan result while the system permission dialog is open. Only one can be
     * pending; it is answered in onRequestPermissionsResult or failed in onDetachedFromActivity.
     */
    var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * Null until init runs. Without it, most handlers reply success and do nothing, while
     * queryAuthSN, bindDevice and unbindDevice reply NOT_INITIALIZED.
     */
    var sdk: ConnectionManager? = null
    // Device chosen by the last connect call.
    var bleDevice: BleDevice? = null
    /**
     * Makes init run its setup only once per engine attachment; onDetachedFromEngine resets it.
     */
    var isInitialized = false
    /**
     * Only getDeviceInfo reads it here, and both failure paths in connect set it to false.
     */
    var isConnected = false

    // Scan results keyed by device id.
    val scannedDevices = LinkedHashMap<String, BleDevice>()

    // Set from the sample rate reported when a recording starts or resumes.
    var audioChunkSize = 320

    /**
     * sendEvent posts through this handler, so the EventSink is always called on the main thread,
     * which Flutter requires for channel messages.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Passed to every DeviceConnection that connect creates.
     */
    val connectCallback = BleEventSender(this)
    val scanCallback = BleEventSender(this)

    // FlutterPlugin

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The Flutter binding's application context is the Application; a different Context type
        // would make this cast throw.
        application = binding.applicationContext as Application
        // Both channel names must match the ones the Dart side opens, or calls and events never
        // meet.
        methodChannel = MethodChannel(binding.binaryMessenger, "ai.quamemex/renrovia")
        methodChannel!!.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "ai.quamemex/renrovia_events")
        eventChannel!!.setStreamHandler(this)
    }

    /**
     * Only plugin fields are reset. Because isInitialized goes back to false, a later engine
     * attachment has to call init again before sdk is usable.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
        isInitialized = false
        isConnected = false
        bleDevice = null
        sdk = null
        scannedDevices.clear()
    }

    // EventChannel.StreamHandler

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Events sent before this point were already dropped, because eventSink was null.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // ActivityAware

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // Without this registration, onRequestPermissionsResult is never called for the dialogs
        // started by ensureBlePermissions.
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Unlike onDetachedFromActivity, pendingPermissionResult is kept here, so a request made
     * before the configuration change is answered only if its result reaches the listener re-added
     * on reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattachment repeats the normal attach, so the listener is registered on the new
        // binding.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        // A request still outstanding gets no answer from this activity any more.
        pendingPermissionResult?.error("PERMISSION_DENIED", "Bluetooth permission request was interrupted.", null)
        // Cleared so that a later startScan is not refused with PERMISSION_REQUEST_IN_PROGRESS.
        pendingPermissionResult = null
        activityBinding = null
        activity = null
    }

    // Permissions

    private fun ensureBlePermissions(result: MethodChannel.Result): Boolean {
        // Returns true only when every permission for this Android version is granted. On false it
        // has already answered result with an error, or parked it in pendingPermissionResult, so
        // the caller must not reply again.
        val missing = bluetoothPermissionsForAndroidVersion()
            .filter { ActivityCompat.checkSelfPermission(application, it) != PackageManager.PERMISSION_GRANTED }

        if (missing.isEmpty()) {
            return true
        }

        val currentActivity = activity
        // Without an activity no dialog can be shown, so the call fails at once and lists the
        // missing permissions in the error details.
        if (currentActivity == null) {
            result.error(
                "PERMISSION_DENIED",
                "Bluetooth scan permission is required before scanning.",
                mapOf("permissions" to missing)
            )
            return false
        }

        // A second request is refused because only one result can be parked at a time.
        if (pendingPermissionResult != null) {
            result.error(
                "PERMISSION_REQUEST_IN_PROGRESS",
                "Bluetooth permission request is already in progress.",
                null
            )
            return false
        }

        pendingPermissionResult = result
        // The scan continues in onRequestPermissionsResult, which calls beginScan with this same
        // result once everything is granted.
        ActivityCompat.requestPermissions(currentActivity, missing.toTypedArray(), PERMISSION_REQ_CODE)
        return false
    }

    private fun bluetoothPermissionsForAndroidVersion(): List<String> {
        // Android 12 (API 31, S) and later use the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
        // permissions; earlier versions require fine location for BLE scans.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Other plugins share the activity's permission callback; returning false leaves their
        // request codes to them.
        if (requestCode != PERMISSION_REQ_CODE) {
            return false
        }

        // The request code is ours, so the callback is consumed even when no result is waiting.
        val result = pendingPermissionResult ?: return true
        pendingPermissionResult = null

        // A permission with no matching grant entry counts as denied. Empty arrays mean the request
        // was cancelled, and count as denied too.
        val denied = permissions.filterIndexed { index, _ ->
            grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED
        }
        // Example: permissions [SCAN, CONNECT] with grants [GRANTED] gives index 1 a null grant,
        // so denied is [CONNECT] and the call fails with that list.
        if (denied.isNotEmpty() || grantResults.isEmpty()) {
            result.error(
                "PERMISSION_DENIED",
                "Bluetooth scan permission was denied.",
                mapOf("permissions" to denied)
            )
            return true
        }

        // The result parked by startScan is answered by beginScan, so the Dart startScan call
        // completes only after the dialog closes.
        beginScan(result)
        return true
    }

    // Method handling

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any exception thrown by a handler, including a failed cast or a target exception
        // rethrown by invokeSdkMethod, becomes a PLUGIN_ERROR reply.
        try {
            when (call.method) {
                "init" -> init(call, result)
                "startScan" -> startScan(result)
                "stopScan" -> {
                    // Before init there is no scan to stop, and the call still succeeds.
                    if (sdk != null) {
                        BleScanner.scanAction.stop()
                    }
                    result.success(null)
                }
                "connect" -> connect(call, result)
                "disconnect" -> {
                    val mgr = sdk
                    // Only the SDK client is told to drop the device; bleDevice stays set, so
                    // later calls still target it.
                    if (mgr != null) {
                        (mgr.client as BleClient).removeDevice(bleDevice)
                    }
                    result.success(null)
                }
                "queryVersion" -> {
                    val mgr = sdk
                    if (mgr != null) {
                        // The query is sent only when the registry has a live connection for
                        // bleDevice. In either case the Dart call gets success with no payload, so
                        // the device's answer is not part of this result.
                        val client = (mgr.connections as ConnectionManager).findConnection(bleDevice)
                        if (client == null) {
                            Log.w("NvEasyBle", "This device not connect(queryVersion)!")
                        } else {
                            // Each device command is the ASCII text "*APP#<name>#", sent under the
                            // same tag; the other queries follow the same pattern.
                            client.sendCommand("version", "*APP#version#".toByteArray(), true, 250)
                        }
                    }
                    result.success(null)
                }
                "queryBattery" -> {
                    val mgr = sdk
                    if (mgr != null) {
                        val client = (mgr.connections as ConnectionManager).findConnection(bleDevice)
                        if (client == null) {
                            Log.w("NvEasyBle", "This device not connect(queryBattery)!")
                        } else {
                            client.sendCommand("battery", "*APP#battery#".toByteArray(), true, 250)
                        }
                    }
                    result.success(null)
                }
                "queryStorage" -> {
                    val mgr = sdk
                    if (mgr != null) {
                        val client = (mgr.connections as ConnectionManager).findConnection(bleDevice)
                        if (client == null) {
                            Log.w("NvEasyBle", "This device not connect(queryDeviceStorage)!")
                        } else {
                            client.sendCommand("mem", "*APP#mem#".toByteArray(), true, 250)
                        }
                    }
                    result.success(null)
                }
                "queryAuthSN" -> queryAuthSN(result)
                "queryPairMessage" -> queryPairMessage(result)
                "devicePair" -> devicePair(call, result)
                "deviceUnpair" -> deviceUnpair(result)
                "bindDevice" -> bindDevice(result)
                "unbindDevice" -> unbindDevice(call, result)
                "startFlashNote" -> {
                    // Flash note commands pass 1 to start and 0 to end.
                    sdk?.sendFlashNoteCommand(bleDevice, 1)
                    result.success(null)
                }
                "endFlashNote" -> {
                    sdk?.sendFlashNoteCommand(bleDevice, 0)
                    result.success(null)
                }
                "recMark" -> recMark(result)
                "startRecord" -> {
                    // Mode maps "call" to 1, "media" to 2, and anything else or a missing mode to
                    // 0. The second argument of sendRecordCommand is 1 for start, 2 for pause, 3
                    // for resume and 0 for stop; for example, pauseRecord with mode "media" sends
                    // (2, 2).
                    val mode = call.argument<String>("mode") ?: "meeting"
                    val action = when (mode) {
                        "call" -> 1
                        "media" -> 2
                        else -> 0
                    }
                    sdk?.sendRecordCommand(bleDevice, 1, action)
                    result.success(null)
                }
                "pauseRecord" -> {
                    val mode = call.argument<String>("mode") ?: "meeting"
                    val action = when (mode) {
                        "call" -> 1
                        "media" -> 2
                        else -> 0
                    }
                    sdk?.sendRecordCommand(bleDevice, 2, action)
                    result.success(null)
                }
                "resumeRecord" -> {
                    val mode = call.argument<String>("mode") ?: "meeting"
                    val action = when (mode) {
                        "call" -> 1
                        "media" -> 2
                        else -> 0
                    }
                    sdk?.sendRecordCommand(bleDevice, 3, action)
                    result.success(null)
                }
                "stopRecord" -> {
                    val mode = call.argument<String>("mode") ?: "meeting"
                    // Here only "call" maps to 1; "media" and every other mode send 0.
                    val action = if (mode == "call") 1 else 0
                    sdk?.sendRecordCommand(bleDevice, 0, action)
                    result.success(null)
                }
                "getDeviceInfo" -> getDeviceInfo(result)
                "getFileList" -> getFileList(result)
                "downloadFile" -> downloadFile(call, result)
                "cancelDownload" -> cancelDownload(result)
                "deleteFile" -> deleteFile(call, result)
                "setManufacturerCode" -> {
                    // Accepted and answered with success, with no other effect.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // The result is answered here only if the handler had not already replied.
            Log.e("RenroviaBlePlugin", "Method call error: ${call.method}", e)
            result.error("PLUGIN_ERROR", e.message, null)
        }
    }

    // init

    fun init(call: MethodCall, result: MethodChannel.Result) {
        // A repeated init returns success without reading a new appKey, so only the first call's
        // key is used.
        if (isInitialized) {
            result.success(null)
            return
        }

        // A missing appKey falls back to this literal, which is passed to every DeviceConnection.
        val appKey = call.argument<String>("appKey") ?: "yourKey"

        val manager = ConnectionManager.getInstance()
        sdk = manager
        if (manager != null) {
            val context: Context = application
            val client = BleRegistry.clientInstance
            manager.client = client
            // This setup runs only while client.application is unset, so a client that is already
            // set up keeps its adapter, registry and config.
            if (client.application == null) {
                client.application = context
                // Without the BLE system feature, bluetoothManager is left unset, but the default
                // adapter is still assigned below.
                if (context.applicationContext.packageManager.hasSystemFeature("android.hardware.bluetooth_le")) {
                    client.bluetoothManager =
                        client.application.getSystemService("bluetooth") as BluetoothManager
                }
                client.adapter = BluetoothAdapter.getDefaultAdapter()
                client.registry = ConnectionRegistry(12, false)
                client.config = GattHelper(21)
            }
            AppLog.enabled = false
            // A second ConnectionManager acts as the connection registry. As connect uses it,
            // listener maps device keys to connections still being set up, client holds connected
            // ones, and appKey goes into each new DeviceConnection.
            val registry = ConnectionManager()
            registry.client = DeviceMap()
            registry.connections = DeviceMap()
            registry.listener = HashMap<Any?, Any?>()
            registry.appKey = appKey
            manager.connections = registry
        }

        isInitialized = true
        // The initialized event is posted before success is returned, and it reaches Dart only if
        // it is listening.
        sendEvent(mapOf("type" to "initialized"))
        result.success(null)
    }

    // startScan

    fun startScan(result: MethodChannel.Result) {
        // On false, ensureBlePermissions has already answered or parked result, so nothing more is
        // done here.
        if (!ensureBlePermissions(result)) {
            return
        }
        beginScan(result)
    }

    fun beginScan(result: MethodChannel.Result) {
        // Without init the call succeeds without scanning, and Dart cannot tell the two cases
        // apart.
        val mgr = sdk ?: run {
            result.success(null)
            return
        }

        // Results from earlier scans are dropped, so connect can only find devices added after
        // this scan began.
        scannedDevices.clear()
        val callback = PluginHolder(this)
        val client = mgr.client as BleClient
        // The client config is replaced on every scan, not only in init.
        client.config = GattHelper(21)
        mgr.listener = callback
        val scanListener = HandlerHolder(mgr, 18)
        val adapter = client.adapter
        if (adapter != null && adapter.isEnabled) {
            val scanAction = BleScanner.scanAction
            // Checking and setting state under this lock means two overlapping startScan calls
            // cannot both start a scan.
            synchronized(scanAction) {
                // State 1 means no scan is running.
                if (scanAction.state != 1) {
                    Log.w("NvEasyBle", "scan action already exists, complete the previous scan action first")
                    scanListener.onScanStarted(false)
                } else {
                    val presenter = scanAction.presenter as BleScanPresenter
                    presenter.scanTimeout = 10000L
                    presenter.callback = scanListener
                    // Each scan gets a new HandlerThread, and the presenter's work handler runs on
                    // its looper.
                    val thread = HandlerThread("BleScanPresenter")
                    presenter.handlerThread = thread
                    thread.start()
                    presenter.workHandler = BleMessageHandler(thread.looper, presenter)
                    presenter.isScanning = true
                    // A null service-UUID filter means every advertising device is reported, with
                    // the presenter acting as the LeScanCallback.
                    val started = BleRegistry.clientInstance.adapter
                        .startLeScan(null, scanAction.presenter as BleScanPresenter)
                    // Set to 2 when startLeScan reports success; otherwise it stays 1, so a later
                    // startScan is not refused.
                    scanAction.state = if (started) 2 else 1
                    val current = scanAction.presenter as BleScanPresenter
                    val presenterHandler = current.mainHandler
                    // Old results and every message still queued on both handlers are cleared
                    // before the timeout is posted, so nothing left from a previous scan runs
                    // against this one.
                    current.results.clear()
                    current.mainHandler.removeCallbacksAndMessages(null)
                    current.workHandler.removeCallbacksAndMessages(null)
                    if (started) {
                        // With scanTimeout set to 10000 above, the ScanTimeout runs 10 s after a
                        // successful start; a start that failed schedules no timeout.
                        val delay = current.scanTimeout
                        if (delay > 0L) {
                            presenterHandler.postDelayed(ScanTimeout(1), delay)
                        }
                    }
                    // ScanStarter is posted whether or not the scan started, carrying the outcome.
                    presenterHandler.post(ScanStarter(current, started))
                }
            }
        } else {
            Log.e("NvEasyBle", "Bluetooth not enable!")
            scanListener.onScanStarted(false)
        }
        // Success only means the request was handled; whether scanning started goes to
        // scanListener or ScanStarter, not to this result.
        result.success(null)
    }

    // connect

    fun connect(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("deviceId")
        if (deviceId == null) {
            result.error("INVALID_ARGS", "deviceId required", null)
            return
        }

        // Only ids collected by the current scan can be connected; any other id gets
        // DEVICE_NOT_FOUND.
        val device = scannedDevices[deviceId]
        if (device == null) {
            val mgr = sdk
            if (mgr != null && !TextUtils.isEmpty(deviceId)) {
                (mgr.client as BleClient).adapter.getRemoteDevice(deviceId)
                System.currentTimeMillis()
            }
            result.error("DEVICE_NOT_FOUND", "Device $deviceId not found. Run startScan first.", null)
            return
        }

        // bleDevice is set before the attempt and stays set even when it fails, so later commands
        // target this device.
        bleDevice = device
        val mgr = sdk
        if (mgr != null) {
            val listener = PluginHolder(this)
            val callback = connectCallback
            if (callback == null) {
                throw IllegalArgumentException("NvEasyBleCallback can not be Null!")
            }
            val registry = mgr.connections as ConnectionManager
            // Lookup order is pending, then connected, then a new DeviceConnection registered as
            // pending. A repeated connect to the same device therefore reuses one object, and only
            // the first call creates one.
            val connection = synchronized(registry) {
                val pending = registry.listener as HashMap<Any?, Any?>
                if (pending.containsKey(device.key())) {
                    pending[device.key()] as DeviceConnection
                } else if (registry.isConnected(device)) {
                    (registry.client as DeviceMap).get(device.key()) as DeviceConnection
                } else {
                    val created = DeviceConnection(device, registry.appKey as String, callback)
                    pending[created.device.key()] = created
                    created
                }
            }
            val bleClient = connection.client
            // The failure paths below read the plugin back through gattCallback.listener to report
            // the error.
            val gattCallback = GattCallback(connection, listener, device)
            val adapter = bleClient.adapter
            if (adapter != null && adapter.isEnabled) {
                // Off the main thread the connection attempt still goes ahead; only a warning is
                // logged.
                if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
                    Log.w("NvEasyBle", "Be careful: currentThread is not MainThread!")
                }
                if (device != null && device.bluetoothDevice != null) {
                    val gattRegistry = bleClient.registry
                    // Same lookup order as above, one layer down, in the client's GATT registry
                    // keyed by device key.
                    val gatt = synchronized(gattRegistry) {
                        val pending = gattRegistry.pending
                        if (pending.containsKey(device.key())) {
                            pending[device.key()] as BleConnection
                        } else if (gattRegistry.isConnected(device)) {
                            gattRegistry.connections.get(device.key()) as BleConnection
                        } else {
                            val created = BleConnection(device)
                            pending[created.device.key()] = created
                            created
                        }
                    }
                    // Locking on the connection object makes connectGatt calls for the same device
                    // run one at a time.
                    synchronized(gatt) {
                        gatt.connectGatt(device, gattCallback, 0)
                    }
                } else {
                    (ConnectionManager.getInstance().connections as ConnectionManager)
                        .removeConnection(gattCallback.connection)
                    // The pending connection is removed from the registry above, so the next
                    // connect builds a fresh one; Dart receives connectFailed with the device's
                    // mac.
                    val plugin = gattCallback.listener.plugin
                    plugin.isConnected = false
                    plugin.sendEvent(mapOf(
                        "type" to "connectFailed",
                        "deviceId" to device.mac(),
                        "error" to "Not Found Device Exception Occurred!"
                    ))
                }
            } else {
                // With Bluetooth off, the same cleanup runs and connectFailed carries this message
                // instead.
                Log.e("NvEasyBle", "Bluetooth not enable!")
                (ConnectionManager.getInstance().connections as ConnectionManager)
                    .removeConnection(gattCallback.connection)
                val plugin = gattCallback.listener.plugin
                plugin.isConnected = false
                plugin.sendEvent(mapOf(
                    "type" to "connectFailed",
                    "deviceId" to device.mac(),
                    "error" to "Bluetooth not enable!"
                ))
            }
        }
        // Success only means the attempt began or a connectFailed event was posted; connection
        // state reaches Dart through events.
        result.success(null)
    }

    // getDeviceInfo

    fun getDeviceInfo(result: MethodChannel.Result) {
        // NOT_CONNECTED here means connect never selected a device; link state is reported
        // separately in isConnected.
        val device = bleDevice ?: run {
            result.error("NOT_CONNECTED", "No device connected", null)
            return
        }
        // Null name, mac or sku become "". isBound tests bit 0x40 of flags; for example, flags
        // 0x41 gives 0x41 and 0x40 = 0x40, so true.
        val info = mapOf(
            "name" to (device.name() ?: ""),
            "mac" to (device.mac() ?: ""),
            "sku" to (device.sku ?: ""),
            "hardwareModel" to HardwareModels.describe(device.hardwareBytes()),
            "protocolVersion" to device.protocolVersion,
            "isConnected" to isConnected,
            "isBound" to ((device.flags and 0x40) != 0)
        )
        result.success(info)
    }

    // queryAuthSN

    fun queryAuthSN(result: MethodChannel.Result) {
        // Unlike the inline query cases, this handler reports a missing sdk or device as an error
        // instead of succeeding silently.
        val mgr = sdk ?: run { result.error("NOT_INITIALIZED", "Renrovia SDK is not initialized", null); return }
        val device = bleDevice ?: run { result.error("NOT_CONNECTED", "No device connected", null); return }
        val client = (mgr.connections as ConnectionManager).findConnection(device)
        if (client == null) {
            Log.w("NvEasyBle", "This device not connect(queryAuthSN)!")
        } else {
            client.sendCommand("authsn", "*APP#authsn#".toByteArray(), true, 250)
        }
        result.success(null)
    }

    // queryPairMessage

    fun queryPairMessage(result: MethodChannel.Result) {
        // The names are tried in order through reflection, and the first one found and invoked
        // wins. UNSUPPORTED is returned only when none of the three can be called.
        if (!invokeSdkMethod("queryPairMessage", bleDevice) &&
            !invokeSdkMethod("queryPairInfo", bleDevice) &&
            !invokeSdkMethod("readDeviceInfo", bleDevice)) {
            result.error(
                "UNSUPPORTED",
                "Current Android Renrovia SDK does not expose pair message query",
                null
            )
            return
        }
        result.success(null)
    }

    // devicePair

    fun devicePair(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become empty strings and are passed on unchanged.
        val sn = call.argument<String>("sn") ?: ""
        val earphoneMac = call.argument<String>("earphoneMac") ?: ""
        val caseMac = call.argument<String>("caseMac") ?: ""
        val labelSn = call.argument<String>("labelSN") ?: ""
        val device = bleDevice ?: run {
            result.error("NOT_CONNECTED", "No device connected", null)
            return
        }

        // Both names are tried with five arguments, device first, so only overloads with five
        // parameters can match.
        if (!invokeSdkMethod("pairDevice", device, sn, earphoneMac, caseMac, labelSn) &&
            !invokeSdkMethod("devicePair", device, sn, earphoneMac, caseMac, labelSn)) {
            result.error(
                "UNSUPPORTED",
                "Current Android Renrovia SDK does not expose device pair",
                null
            )
            return
        }
        result.success(null)
    }

    // deviceUnpair

    private fun deviceUnpair(result: MethodChannel.Result) {
        val device = bleDevice ?: run {
            result.error("NOT_CONNECTED", "No device connected", null)
            return
        }

        // Same fallback scheme as devicePair, using one-argument overloads.
        if (!invokeSdkMethod("unpairDevice", device) &&
            !invokeSdkMethod("deviceUnpair", device)) {
            result.error(
                "UNSUPPORTED",
                "Current Android Renrovia SDK does not expose device unpair",
                null
            )
            return
        }
        result.success(null)
    }

    // bindDevice

    private fun bindDevice(result: MethodChannel.Result) {
        val mgr = sdk ?: run { result.error("NOT_INITIALIZED", "Renrovia SDK is not initialized", null); return }
        val device = bleDevice ?: run { result.error("NOT_CONNECTED", "No device connected", null); return }
        // Only the SDK's bound flag is set; no command is sent from here.
        mgr.setBound(device, true)
        result.success(null)
    }

    // unbindDevice

    fun unbindDevice(call: MethodCall, result: MethodChannel.Result) {
        val mgr = sdk ?: run { result.error("NOT_INITIALIZED", "Renrovia SDK is not initialized", null); return }
        val device = bleDevice ?: run { result.error("NOT_CONNECTED", "No device connected", null); return }

        // Booleans become 1 or 0, and a missing value counts as false; for example,
        // resetParameters true with no formatStorage gives 1 and 0.
        val resetParams = call.argument<Boolean>("resetParameters")?.let { if (it) 1 else 0 } ?: 0
        val formatDisk = call.argument<Boolean>("formatStorage")?.let { if (it) 1 else 0 } ?: 0

        // Devices at protocol version 17 or above get an unbound command; older ones only have the
        // bound flag cleared through setBound.
        if (device.protocolVersion >= 17) {
            val client = (mgr.connections as ConnectionManager).findConnection(device)
            if (client == null) {
                Log.w("NvEasyBle", "This device not connect(unboundDevice)!")
            } else if (client.sdkVersion() < 17) {
                Log.w("NvEasyBle", "unboundDevice requires protocol version >= 17")
            } else {
                // For 1 and 0 this builds "1#0#", so the full command is "*APP#unbound#1#0#".
                val params = resetParams.toString() + "#" + formatDisk + "#"
                client.sendCommand(
                    "unbound",
                    ("*APP#unbound#" + params).toByteArray(),
                    true,
                    250
                )
            }
        } else {
            mgr.setBound(device, false)
        }

        result.success(null)
    }

    // recMark

    private fun recMark(result: MethodChannel.Result) {
        // Without init, the call succeeds without sending anything.
        val mgr = sdk ?: run { result.success(null); return }
        val client = (mgr.connections as ConnectionManager).findConnection(bleDevice)
        if (client == null) {
            Log.w("NvEasyBle", "This device not connect(recordMark)!")
        } else {
            client.sendCommand(
                "recmark",
                "*APP#recmark#".toByteArray(),
                true,
                250
            )
        }
        result.success(null)
    }

    // getFileList

    fun getFileList(result: MethodChannel.Result) {
        val mgr = sdk ?: run { result.success(null); return }
        val client = (mgr.connections as ConnectionManager).findConnection(bleDevice)
        if (client == null) {
            Log.w("NvEasyBle", "This device not connect(getFilesList)!")
        } else if (client.fileReceiver.hasFileList()) {
            Log.w("NvEasyBle", "not allowed to get files list when downloading files")
        } else {
            val receiver = client.fileReceiver
            // Over Wi-Fi nothing is sent from this handler.
            if (!receiver.useWifi) {
                val btGetListCommand = "*APP#getlist#"
                receiver.transport.sendCommand(
                    "getlist",
                    btGetListCommand.toByteArray(),
                    true,
                    250
                )
                // Any queued message 5 is dropped first, so only one 5-second timer is pending
                // after repeated calls.
                receiver.handler.removeMessages(5)
                receiver.handler.sendEmptyMessageDelayed(5, 5000L)
            }
        }
        result.success(null)
    }

    // downloadFile

    fun downloadFile(call: MethodCall, result: MethodChannel.Result) {
        // The serial number must arrive as a 32-bit int; a Dart int too large for that arrives as
        // a Long, and the cast fails with PLUGIN_ERROR.
        val sn = call.argument<Int>("sn") ?: run {
            result.error("INVALID_ARGS", "sn required", null)
            return
        }
        val autoDelete = call.argument<Boolean>("autoDelete") ?: false
        val useWifi = call.argument<Boolean>("useWifi") ?: false
        // Each call requests exactly one file, identified only by its serial number.
        val files = listOf(DownloadRequest().also { it.sn = sn })

        val mgr = sdk ?: run { result.success(null); return }
        val registry = mgr.connections as ConnectionManager
        // Falls back to a connection still being set up, so a download can start before connect
        // completes.
        val client = registry.findConnection(bleDevice) ?: registry.findPendingConnection(bleDevice)
        if (client == null) {
            Log.w("NvEasyBle", "This device not connect(downloadRecordFiles)!")
        } else if (files.isEmpty()) {
            throw IllegalArgumentException("files is null!")
        } else if (client.fileReceiver.hasFileList()) {
            Log.w("NvEasyBle", "not allowed to download when downloading files")
        } else {
            val receiver = client.fileReceiver
            // Download state is reset and the first request is sent under the receiver's lock, so
            // the two steps cannot interleave with other users of that lock.
            synchronized(receiver.lock) {
                // With no remote files known to the receiver, error code 2 is reported instead of
                // starting.
                if (receiver.remoteFiles.isEmpty()) {
                    receiver.reportFileError(2, "No downloadable files on the device")
                } else {
                    receiver.useWifi = useWifi
                    receiver.stopped = false
                    receiver.isDelete = autoDelete
                    receiver.downloadQueue.clear()
                    receiver.downloadQueue.addAll(files)
                    receiver.downloadedFiles.clear()
                    // Packet numbering starts at 1, and the first file's position comes from
                    // indexOfFile(0).
                    receiver.downloadPacketIndex = 1
                    receiver.downloadIndex = receiver.indexOfFile(0)
                    if (receiver.isValidIndex(receiver.downloadIndex)) {
                        // The Bluetooth transport is marked as transferring only for Bluetooth
                        // downloads.
                        if (!receiver.useWifi) {
                            receiver.transport.setTransferring(true)
                        }
                        // Feature 22 marks devices that can transfer files over Wi-Fi.
                        if (receiver.useWifi && receiver.transport.device?.supports(22) == true) {
                            val file = receiver.downloadQueue[receiver.downloadIndex]
                            // The Wi-Fi path is used only when it was requested and the device has
                            // feature 22; otherwise the first request goes out through sendOpusAck
                            // even if useWifi is true.
                            receiver.sendFileCommand(0, file.sn, receiver.downloadPacketIndex, false)
                        } else {
                            val file = receiver.downloadQueue[receiver.downloadIndex]
                            receiver.sendOpusAck(0, file.sn, receiver.downloadPacketIndex)
                        }
                    } else {
                        Log.w("NvEasyBle", "downloaded files is not exist")
                        receiver.reportFileError(2, "downloaded files is not exist")
                    }
                }
            }
        }
        // Success only acknowledges the request; progress and errors go through the receiver.
        result.success(null)
    }

    // cancelDownload

    fun cancelDownload(result: MethodChannel.Result) {
        val mgr = sdk ?: run { result.success(null); return }
        val registry = mgr.connections as ConnectionManager
        val client = registry.findConnection(bleDevice) ?: registry.findPendingConnection(bleDevice)
        if (client == null) {
            Log.w("NvEasyBle", "This device not connect(stopDownloadFiles)!")
        } else {
            Log.i("NvEasyBle", "stop download")
            // Stopping is left to the receiver, and the Dart call succeeds either way.
            client.fileReceiver.stopTransfer()
        }
        result.success(null)
    }

    // deleteFile

    fun deleteFile(call: MethodCall, result: MethodChannel.Result) {
        // A missing sn fails before sdk is checked, so this error is returned even without init.
        val sn = call.argument<Int>("sn") ?: run {
            result.error("INVALID_ARGS", "sn required", null)
            return
        }
        val name = call.argument<String>("name") ?: ""
        val mgr = sdk ?: run { result.success(null); return }
        val registry = mgr.connections as ConnectionManager
        val client = registry.findConnection(bleDevice) ?: registry.findPendingConnection(bleDevice)
        if (client == null) {
            Log.w("NvEasyBle", "This device not connect(deleteRecordFile)!")
        } else {
            // An empty name throws only after a connection is found; with no connection the call
            // just logs and succeeds.
            if (TextUtils.isEmpty(name)) {
                throw IllegalArgumentException("fileName is null!")
            }
            if (client.fileReceiver.hasFileList()) {
                Log.w("NvEasyBle", "not allowed to delete when downloading files")
            } else {
                val receiver = client.fileReceiver
                // For example, sn 3 and name "a.opus" give "*APP#delfile#3#a.opus#".
                val command = "*APP#delfile#" + sn + "#" + name + "#"
                if (receiver.useWifi) {
                    // On Wi-Fi, message 8 carrying sn and name is queued for 3000 ms before the
                    // command is sent.
                    val message = receiver.handler.obtainMessage()
                    message.what = 8
                    message.arg1 = sn
                    message.obj = name
                    receiver.handler.sendMessageDelayed(message, 3000L)
                    receiver.wifiManager.send(command, false)
                } else {
                    receiver.transport.sendCommand("delfile", command.toByteArray(), true, 250)
                }
            }
        }
        result.success(null)
    }

    // Helpers

    fun invokeSdkMethod(name: String, vararg args: Any?): Boolean {
        // Returns false without sdk, so the callers report UNSUPPORTED in that case.
        val mgr = sdk ?: return false
        // Includes public inherited methods and matches by name and argument count only, so
        // parameter types are checked only when the call is made.
        val methods = ConnectionManager::class.java.methods
            .filter { it.name == name && it.parameterTypes.size == args.size }

        // Try every matching overload until one succeeds.
        for (method in methods) {
            try {
                // A type mismatch or a null passed to a primitive parameter falls through to the
                // next overload. An exception inside the method goes to the caller.
                method.invoke(mgr, *args)
                return true
            } catch (error: InvocationTargetException) {
                throw error.targetException
            } catch (error: Exception) {
                Log.w("RenroviaBlePlugin", "Optional SDK method failed: $name", error)
            }
        }
        // False means no method of that name and argument count exists, or every match failed to
        // be invoked.
        return false
    }

    fun sendEvent(event: Map<String, Any?>) {
        // Can be called from any thread. The sink is read when the posted block runs, so events
        // posted just before onCancel are dropped.
        mainHandler.post {
            eventSink?.success(event)
        }
    }

    companion object {
        /**
         * Identifies this plugin's permission requests in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQ_CODE = 7201

        // Sends a recordState event; a start or resume also updates the audio chunk size.
        @JvmStatic
        fun sendRecordState(
            plugin: RenroviaBlePlugin,
            action: Int,
            mode: Int,
            sampleRate: Int,
            channels: Int,
            recordType: Int,
            durationMs: Int,
            fileSn: Int,
            fileName: String?
        ) {
            // Only actions 1 and 3 change the chunk size. Sample-rate code 0 gives 160, 1 gives
            // 320 and 2 gives 640; any other code gives 320.
            if (action == 1 || action == 3) {
                plugin.audioChunkSize = when (sampleRate) {
                    0 -> 160
                    1 -> 320
                    2 -> 640
                    else -> 320
                }
            }
            // channels is sent to Dart increased by one, so a reported 0 arrives as 1; a null
            // fileName arrives as "".
            plugin.sendEvent(mapOf(
                "type" to "recordState",
                "action" to action,
                "mode" to mode,
                "sampleRate" to sampleRate,
                "channels" to (channels + 1),
                "recordType" to recordType,
                "durationMs" to durationMs,
                "fileSN" to fileSn,
                "fileName" to (fileName ?: "")
            ))
        }

    }
}
