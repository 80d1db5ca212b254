/*
 * Drives the recorder's query, pairing, binding, marking and recording commands through script
 * lines. Each test checks the answers, the events the app prints and the frames the device
 * received. Most tests connect first, so every command runs against a ready device. The frame and
 * AudioFormat checks reach past the script to test parsing on its own.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import audio.AudioFormat;

public class DeviceCommandsTest extends AppTest {
    @Test
    public void queriesAnswerWithTheDevicesValues() throws Exception {
        start("{\"totalKB\": 1000, \"authSN\": \"A7\", \"wifiMac\": \"W1\", \"labelSN\": \"L9\", "
                + "\"recordings\": [{\"sn\": 1, \"name\": \"a\", \"size\": 2048}]}");
        // Before init, queryVersion still answers while queryAuthSN reports NOT_INITIALIZED; after
        // init, index 2 picks out queryStorage's answer from among the lines init also prints.
        assertEquals(List.of("queryVersion -> success null", "queryAuthSN -> error NOT_INITIALIZED: Renrovia SDK is not initialized"),
                run("queryVersion", "queryAuthSN"));
        assertEquals(List.of("queryStorage -> success null"), run("init", "queryStorage").subList(2, 3));
        connectDevice();
        List<String> lines = run("queryVersion", "queryBattery", "queryStorage", "queryAuthSN", "wait 100");
        assertHas(lines, "event {type=versionInfo, softwareVersion=1.0.0, hardwareVersion=1.0}");
        assertHas(lines, "event {type=batteryUpdate, left=80, right=80, caseBattery=100}");
        // freeKB 998 is the totalKB of 1000 less the single 2048-byte recording, which takes 2 KB.
        assertHas(lines, "event {type=storageInfo, freeKB=998, totalKB=1000}");
        assertHas(lines, "event {type=authSN, sn=A7, bleMac=C0:DE:00:00:00:01, wifiMac=W1, labelSN=L9}");
    }

    /**
     * Unlike AppTest.connect, this skips start and init, which the test has already run.
     */
    private void connectDevice() throws Exception {
        run("startScan", "grant", "wait 100", "connect {\"deviceId\": \"C0:DE:00:00:00:01\"}", "wait 500");
    }

    @Test
    public void pairingGoesThroughTheSdkMethodsFoundByReflection() throws Exception {
        connect("{}");
        List<String> lines = run("devicePair {\"sn\": \"S1\", \"earphoneMac\": \"E1\", \"caseMac\": \"C1\", \"labelSN\": \"L1\"}",
                "deviceUnpair", "deviceUnpair", "queryPairMessage", "wait 100");
        // The second unpair finds nothing paired and reports failure, and queryPairMessage answers
        // UNSUPPORTED rather than sending an event.
        assertEquals(List.of("devicePair -> success null", "event {type=pairState, success=true, message=Device paired}",
                "deviceUnpair -> success null", "event {type=pairState, success=true, message=Device unpaired}",
                "deviceUnpair -> success null", "event {type=pairState, success=false, message=Device unpair failed}",
                "queryPairMessage -> error UNSUPPORTED: Current Android Renrovia SDK does not expose pair message query"), lines);
        // The pair frame carries the four arguments in call order, each followed by #.
        assertTrue(this.dart.device.received.contains("*APP#devpair#S1#E1#C1#L1#"));
    }

    @Test
    public void bindingSetsAndClearsTheBoundFlag() throws Exception {
        connect("{}");
        // bindDevice sets the flag at once, so the very next getDeviceInfo sees it.
        assertHas(run("bindDevice", "getDeviceInfo"), "isBound=true");
        List<String> lines = run("unbindDevice {\"resetParameters\": true}", "wait 100", "getDeviceInfo");
        assertHas(lines, "event {type=boundUpdate, success=true, isBound=false}");
        assertHas(lines, "isBound=false");
        assertTrue(this.dart.device.received.contains("*APP#unbound#1#0#"));
        // A bound frame sent by the device alone sets the flag again, with no command from the
        // app.
        this.dart.device.notify("*DEV#bound#0#1#");
        assertHas(run("wait 10", "getDeviceInfo"), "isBound=true");
    }

    @Test
    public void belowVersion17UnbindingOnlyClearsTheLocalFlag() throws Exception {
        // With protocolVersion 16 the device already reads as bound after connect. Unbinding there
        // clears only the app's flag and sends no unbound frame.
        connect("{\"protocolVersion\": 16, \"flags\": 64}");
        assertHas(run("getDeviceInfo"), "isBound=true");
        assertEquals(List.of("unbindDevice -> success null", "getDeviceInfo -> success {name=Recorder, mac=C0:DE:00:00:00:01, sku=, "
                + "hardwareModel=0102, protocolVersion=16, isConnected=true, isBound=false}"), run("unbindDevice", "wait 100", "getDeviceInfo"));
        assertTrue(this.dart.device.received.stream().noneMatch(text -> text.startsWith("*APP#unbound#")));
    }

    @Test
    public void flashNoteAndMarksReportTheirState() throws Exception {
        connect("{\"recordings\": [{\"sn\": 4, \"name\": \"a\", \"size\": 10}]}");
        List<String> lines = run("startFlashNote", "wait 100", "endFlashNote", "wait 100", "recMark", "wait 100");
        // The recording list ends at sn 4, so the flash note gets sn 5 and the later recording
        // gets sn 6. A mark with no recording running reports state 1 with empty fields.
        assertEquals(List.of("startFlashNote -> success null", "event {type=flashNoteState, state=1, fileSN=5, fileName=note_5.opus}",
                "endFlashNote -> success null", "event {type=flashNoteState, state=0, fileSN=5, fileName=note_5.opus}",
                "recMark -> success null", "event {type=recMarkState, state=1, fileSN=0, fileName=none, index=0, offsetMs=0, source=0}"), lines);
        lines = run("startRecord {\"mode\": \"media\"}", "wait 300", "recMark", "wait 10");
        // Because the mark comes 300 ms into the recording, offsetMs is 300 and index counts it as
        // the first mark.
        assertHas(lines, "event {type=recMarkState, state=0, fileSN=6, fileName=rec_6.opus, index=1, offsetMs=300, source=2}");
    }

    @Test
    public void recordingStreamsAudioDecodedWithTheChunkSizeOfItsStart() throws Exception {
        connect("{\"rateCode\": 2}");
        List<String> lines = run("startRecord", "wait 250");
        assertEquals("event {type=recordState, action=1, mode=0, sampleRate=2, channels=1, recordType=0, durationMs=0, "
                + "fileSN=1, fileName=rec_1.opus}", lines.get(1));
        // Two 6400-byte events arrive within 250 ms, each made of ten of the 640-byte chunks that
        // AudioFormat.of(2) gives.
        assertEquals(2, count(lines, "event {type=audioStream, pcmData=<6400 bytes>}"));
        assertEquals("*APP#record#1#0#", this.dart.device.received.get(this.dart.device.received.size() - 1));
        // While paused, 300 ms pass without any audio event, and resuming brings the events back.
        lines = run("pauseRecord {\"mode\": \"call\"}", "wait 300");
        assertHas(lines, "action=2, mode=1");
        assertLacks(lines, "audioStream");
        assertHas(run("resumeRecord {\"mode\": \"call\"}", "wait 150"), "audioStream");
        lines = run("stopRecord {\"mode\": \"media\"}", "wait 200");
        assertHas(lines, "action=0, mode=0");
        assertLacks(lines, "audioStream");
    }

    @Test
    public void otherMethodsAnswerAsTheirCodeSays() throws Exception {
        connect("{}");
        // An unknown method gets a not-implemented answer, and deleteFile with only sn fails on
        // the missing name.
        assertEquals(List.of("setManufacturerCode -> success null", "fooBar -> not implemented",
                "deleteFile -> error PLUGIN_ERROR: fileName is null!"), run("setManufacturerCode", "fooBar", "deleteFile {\"sn\": 1}"));
    }

    @Test
    public void deviceFramesAreParsedByTheirVersionAndSize() throws Exception {
        connect("{\"protocolVersion\": 19}");
        RecorderDevice device = this.dart.device;
        // At protocol version 19, this short record frame still parses, with every value it lacks
        // left at its default.
        device.notify("*DEV#record#1#0#0#0#0#");
        assertHas(run("wait 10"), "event {type=recordState, action=1, mode=0, sampleRate=0, channels=1, recordType=0, durationMs=0, fileSN=0, fileName=}");
        device.mtu = 23;
        // With mtu 23, a payload must match its declared length: 40 bytes give 640 PCM bytes, 41
        // bytes are dropped and 20 bytes give 320.
        device.notify(concat("*DEV#stream#40#20#", new byte[40]));
        device.notify(concat("*DEV#stream#40#20#", new byte[41]));
        device.notify(concat("*DEV#stream#20#20#", new byte[20]));
        List<String> lines = run("wait 10");
        assertEquals(List.of("event {type=audioStream, pcmData=<640 bytes>}", "event {type=audioStream, pcmData=<320 bytes>}"), lines);
        // At version 19, a record frame with an extra field and this mem frame both produce no
        // event.
        device.notify("*DEV#record#1#0#0#0#0#5#");
        assertLacks(run("wait 10"), "recordState");
        device.notify("*DEV#mem#500#0#");
        assertLacks(run("wait 10"), "storageInfo");
        ((core.ConnectionManager) core.ConnectionManager.getInstance().connections)
                .findConnection(new app.model.BleDevice(device.device, 0, null)).device.protocolVersion = 24;
        // With the stored version raised to 24 and mtu set to 512, the seven-field record frame
        // with a file name now parses.
        device.mtu = 512;
        device.notify("*DEV#record#3#1#258#0#900#7#n.opus#");
        assertEquals(List.of("event {type=recordState, action=3, mode=1, sampleRate=2, channels=2, recordType=0, durationMs=900, "
                + "fileSN=7, fileName=n.opus}"), run("wait 10"));
    }

    /**
     * head.length() counts characters, so a head must be ASCII for that count to equal its byte
     * count. copyOf pads with zeros, and arraycopy then overwrites them with the data.
     */
    static byte[] concat(String head, byte[] data) {
        byte[] frame = java.util.Arrays.copyOf(head.getBytes(), head.length() + data.length);
        System.arraycopy(data, 0, frame, head.length(), data.length);
        return frame;
    }

    @Test
    public void audioFormatCodesGiveRateChannelsAndChunkSize() {
        // Checks AudioFormat.of directly, without any device: channels, rate and chunk size all
        // come from the one code.
        AudioFormat stereo = AudioFormat.of(0x100);
        assertEquals(0, stereo.sampleRate);
        assertEquals(2, stereo.channels);
        assertEquals(160, stereo.pcmChunkSize);
        assertEquals(640, AudioFormat.of(2).pcmChunkSize);
        assertEquals(320, AudioFormat.of(7).pcmChunkSize);
    }
}
