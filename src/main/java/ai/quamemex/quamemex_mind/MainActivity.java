/*
 * Attaches native features to the Flutter engine during setup. After the superclass has configured
 * the engine, a method channel for system UI calls is bound to a SystemUiCallHandler for this
 * activity, and a RenroviaBlePlugin instance is added to the engine's plugin registry.
 */
package ai.quamemex.quamemex_mind;

import app.renrovia.RenroviaBlePlugin;

import handlers.SystemUiCallHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // The superclass call runs first, so the custom channel and plugin are attached to an
        // engine it has already prepared.
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ai.quamemex/system_ui")
                .setMethodCallHandler(new SystemUiCallHandler(this, 8));
        RenroviaBlePlugin plugin = new RenroviaBlePlugin();
        flutterEngine.getPlugins().add(plugin);
    }
}
