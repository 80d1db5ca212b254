/*
 * Handles the system_ui method channel by sending intents to RecordingService. Start launches it
 * as a foreground service; stop delivers the RECORDING_STOP action to the running service instead
 * of stopping it directly. Both answer success with null as soon as the intent is sent, before the
 * service acts, and unknown methods get notImplemented.
 */
package handlers;

import android.app.Activity;
import android.content.Intent;

import ai.quamemex.quamemex_mind.RecordingService;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The ai.quamemex/system_ui channel: starts and stops the recording foreground service. */
public final class SystemUiCallHandler implements MethodChannel.MethodCallHandler {
    public final Activity activity;
    public final int kind;

    public SystemUiCallHandler(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intent intent = new Intent(this.activity, RecordingService.class);
        switch (call.method) {
            case "startRecordingService":
                // Since Android 8 a service started this way must call startForeground within a
                // few seconds.
                this.activity.startForegroundService(intent);
                result.success(null);
                break;
            case "stopRecordingService":
                intent.setAction("ai.quamemex.quamemex_mind.RECORDING_STOP");
                this.activity.startService(intent);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
