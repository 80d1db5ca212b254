// Stand-in for the Dart side of the app (the Flutter host's caller, not rebuilt). It builds
// MainActivity under Robolectric as the host would, listens to ai.quamemex/renrovia_events, plays
// a script of method calls, answers permission requests and runs started services as Android
// would, and prints each reply and event on a line of its own.
// Run: mvn -q test -Dtest=DartSide -Dscript=<script file> [-Ddevice=<device JSON file>]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import ai.quamemex.quamemex_mind.MainActivity;
import ai.quamemex.quamemex_mind.RecordingService;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class DartSide {
    public final List<String> out = new ArrayList<>();
    public boolean echo;
    public RecorderDevice device;
    public MainActivity activity;
    private BinaryMessenger messenger;
    private ServiceController<RecordingService> service;
    private ShadowActivity.PermissionsRequest seen;
    private ShadowActivity.PermissionsRequest pending;

    @Test
    public void main() throws Exception {
        this.echo = true;
        String deviceFile = System.getProperty("device");
        start(new JSONObject(deviceFile == null || deviceFile.isEmpty() ? "{}" : new String(Files.readAllBytes(Paths.get(deviceFile)))));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            run(line.trim());
        }
    }

    /** The recorder is on and the phone's Bluetooth too; the app starts. */
    public DartSide start(JSONObject deviceSettings) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        this.device = new RecorderDevice(deviceSettings);
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        this.messenger = this.activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        this.messenger.listen("ai.quamemex/renrovia_events", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                print("event " + format(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                print("event error " + code + ": " + message);
            }

            @Override
            public void endOfStream() {
                print("event end of stream");
            }
        });
        return this;
    }

    /** One script line: a call, "system_ui <method>", "wait <ms>", "grant", "deny", "bluetooth on|off". */
    public void run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        } else if (words[0].equals("wait")) {
            waitMs(Long.parseLong(words[1]));
        } else if (words[0].equals("grant") || words[0].equals("deny")) {
            answerPermission(words[0].equals("grant"));
        } else if (words[0].equals("bluetooth")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(words[1].equals("on"));
        } else if (words[0].equals("system_ui")) {
            call("ai.quamemex/system_ui", words[1], null);
        } else {
            call("ai.quamemex/renrovia", words[0], words.length > 1 ? arguments(new JSONObject(words[1])) : null);
        }
        step(0);
    }

    private static Map<String, Object> arguments(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    public void call(String channel, String method, Object arguments) {
        this.messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print(method + " -> success " + format(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                print(method + " -> error " + code + ": " + message + (details != null ? " " + format(details) : ""));
            }

            @Override
            public void notImplemented() {
                print(method + " -> not implemented");
            }
        });
        step(0);
    }

    /** Lets that much time pass for the app and the device, in steps of 10 ms. */
    public void waitMs(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 10) {
            step(10);
            Thread.sleep(2);
        }
    }

    private void step(long ms) {
        this.device.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        runServices();
        ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        // Only the last request since the previous step is seen, and a newer one silently replaces
        // one still pending; Android instead answers a request made while another is pending at
        // once, with empty arrays.
        if (request != null && request != this.seen) {
            this.seen = request;
            this.pending = request;
            print("permission request " + Arrays.toString(request.requestedPermissions));
        }
    }

    /** Answers the pending permission request as the system would. */
    public void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = this.pending;
        if (request == null) {
            print((grant ? "grant" : "deny") + ": no permission request");
            return;
        }
        this.pending = null;
        // Every permission in the request gets the same answer, unlike Android, where the user can
        // grant some of a request's permissions and deny others.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(this.activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, this.activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /** Runs each service the app started, as Android would, and prints its foreground state. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(this.activity.getApplication()).getNextStartedService()) != null; ) {
            if (this.service == null) {
                this.service = Robolectric.buildService(RecordingService.class, intent).create();
            }
            // Every start passes start id 1; Android gives each start request a new, rising id,
            // which stopSelf(int) compares with the latest one.
            this.service.withIntent(intent).startCommand(0, 1);
            Notification notification = shadowOf(this.service.get()).getLastForegroundNotification();
            // A service ends here only when it stops itself: one the app stops with stopService
            // keeps running, though Android would destroy it.
            if (shadowOf(this.service.get()).isStoppedBySelf()) {
                print("service RecordingService stopped itself; foreground stopped: " + shadowOf(this.service.get()).isForegroundStopped()
                        + ", notification removed: " + shadowOf(this.service.get()).getNotificationShouldRemoved());
                this.service.destroy();
                this.service = null;
            } else if (notification != null) {
                print("service RecordingService in foreground: channel=" + notification.getChannelId()
                        + ", title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + ", smallIcon=" + notification.getSmallIcon().getResId()
                        + ", action=" + notification.actions[0].title
                        + ", ongoing=" + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                        + ", opens=" + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            }
        }
    }

    private void print(String line) {
        this.out.add(line);
        if (this.echo) {
            System.out.println(line);
        }
    }

    /** Maps as {key=value}, byte arrays by their length. */
    static String format(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        } else if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(format(entry.getValue()));
            }
            return text.append('}').toString();
        } else if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(format(item));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }
}
