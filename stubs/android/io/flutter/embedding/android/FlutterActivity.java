// Stand-in for Flutter's FlutterActivity (the host engine is not served): it creates the engine,
// lets the app configure it, and forwards permission results to the plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity {
    private final ActivityPluginBinding activityBinding = new ActivityPluginBinding(this);
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.flutterEngine = new FlutterEngine(getApplicationContext(), this.activityBinding);
        configureFlutterEngine(this.flutterEngine);
    }

    @Override
    protected void onDestroy() {
        // This only detaches. Flutter's activity also destroys an engine it created, so plugins
        // here never get onDetachedFromEngine.
        this.flutterEngine.detachFromActivity();
        super.onDestroy();
    }

    /** Registers the app's own channels and plugins; this host brings none of its own. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return this.flutterEngine;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
