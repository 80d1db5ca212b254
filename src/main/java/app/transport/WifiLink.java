package app.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.callback.HandlerHolder;
import app.network.ConnectionManager;
import app.protocol.DeviceConnection;
import app.protocol.FileReceiver;
import app.renrovia.BleEventSender;
import app.util.AppLog;

import ble.handler.BleMessageHandler;

public final class WifiLink {
    public final DeviceConnection config;
    public WifiConnection connection;
    public String clientIp;
    public int clientPort;
    public final BleMessageHandler handler;
    public final HandlerHolder host;
    public final ProtocolListener dataListener = new ProtocolListener(this, 0);
    public final ProtocolListener connectListener = new ProtocolListener(this, 1);
    public final ConnectionManager wifiHelper;
    public String serverIp;
    public int serverPort;
    public String ssid;

    public WifiLink(Context context, DeviceConnection deviceConnection, BleMessageHandler bleMessageHandler, HandlerHolder handlerHolder) {
        ProtocolListener callbackListener = new ProtocolListener(this, 2);
        ConnectionManager manager = new ConnectionManager();
        manager.networkCallback = new WifiNetworkCallback(manager);
        manager.wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        manager.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        manager.listener = callbackListener;
        this.wifiHelper = manager;
        this.config = deviceConnection;
        this.handler = bleMessageHandler;
        this.host = handlerHolder;
    }

    /** Takes the device's hotspot and server, reports CONNECTING and asks for that network. */
    public final void connect(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.ssid = ssid;
        BleEventSender sender = ((FileReceiver) this.host.receiver).listener;
        if (sender != null) {
            sender.sendWifiStatus(3);
        }
        this.wifiHelper.request(ssid, password);
    }

    public final void send(String command, boolean delayed) {
        if (this.connection == null) {
            AppLog.info("wifi is not connected");
            return;
        }
        try {
            this.connection.sendQueue.put(new OutgoingMessage(command, delayed));
        } catch (InterruptedException e) {
            Log.e("NvEasyBle", "wifi send error", e);
        }
        this.connection.resetBuffer();
    }
}
