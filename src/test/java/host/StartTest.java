/*
 * Drives the main activity with Dart-side calls and compares the lines it answers with. With empty
 * settings, only the first init emits the initialized event, and system_ui vibrate is not
 * implemented. The recording service keeps a foreground notification until a stop call makes it
 * end itself.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void mainActivityRegistersTheChannelsAndThePluginAnswersInit() throws Exception {
        start("{}");
        List<String> lines = run("init", "init {\"appKey\": \"0123456789abcdef\"}", "system_ui vibrate");
        assertEquals(List.of("init -> success null", "event {type=initialized}", "init -> success null",
                "vibrate -> not implemented"), lines);
    }

    @Test
    public void recordingServiceRunsInTheForegroundUntilStopped() throws Exception {
        start("{}");
        List<String> lines = run("system_ui startRecordingService");
        assertEquals("startRecordingService -> success null", lines.get(0));
        // The small icon is a platform drawable, so its resource id is joined into the expected
        // text rather than written as a number.
        assertEquals("service RecordingService in foreground: channel=recording_channel, title=正在录音, text=点击返回 Sample App, smallIcon="
                + android.R.drawable.ic_btn_speak_now + ", action=停止, ongoing=true, opens=ai.quamemex.quamemex_mind.MainActivity", lines.get(1));
        assertEquals(List.of("stopRecordingService -> success null",
                "service RecordingService stopped itself; foreground stopped: true, notification removed: true"), run("system_ui stopRecordingService"));
    }
}
