/*
 * Gives every host test a DartSide that is driven by script lines and collects its printed output
 * in dart.out. The helpers slice that output step by step and match lines by substring. connect()
 * holds the whole path from start to a connected device, which the other tests reuse.
 */
package host;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.BleRegistry;
import scanner.BleScanner;

/** Starts the app with the Dart side and the recorder stand-in, as a fresh process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DartSide dart;

    /**
     * Static singletons outlive a single test, so each test first puts the client, the scan state
     * and the static array back to their initial values.
     */
    @Before
    public void freshProcess() {
        BleRegistry.clientInstance.application = null;
        BleScanner.scanAction.state = 1;
        com.nveasy.ble.NoiseCancellation.a = null;
    }

    protected DartSide start(String deviceJson) throws Exception {
        this.dart = new DartSide().start(new JSONObject(deviceJson));
        return this.dart;
    }

    /** Runs script lines and returns what they printed. */
    protected List<String> run(String... lines) throws Exception {
        // Marks where this call's output begins, so lines printed earlier never appear in the
        // result.
        int from = this.dart.out.size();
        for (String line : lines) {
            this.dart.run(line);
        }
        // Copied because subList is only a view of a list that the script keeps appending to.
        return new ArrayList<>(this.dart.out.subList(from, this.dart.out.size()));
    }

    /** Starts, scans and connects; the device is ready afterwards. */
    protected List<String> connect(String deviceJson) throws Exception {
        start(deviceJson);
        // grant answers the permission request, and the 100 ms wait lets the scan report the
        // device before connect looks it up.
        run("init", "startScan", "grant", "wait 100");
        return run("connect {\"deviceId\": \"C0:DE:00:00:00:01\"}", "wait 500");
    }

    protected static void assertHas(List<String> lines, String expected) {
        assertTrue(expected + " not in " + lines, lines.stream().anyMatch(line -> line.contains(expected)));
    }

    protected static void assertLacks(List<String> lines, String unexpected) {
        assertTrue(unexpected + " in " + lines, lines.stream().noneMatch(line -> line.contains(unexpected)));
    }

    protected static long count(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }
}
