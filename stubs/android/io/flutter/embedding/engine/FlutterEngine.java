// Stand-in for Flutter's FlutterEngine (the host engine is not served): its messenger, and the
// plugins it attaches, with the activity binding for ActivityAware ones.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final Context context;
    private final ActivityPluginBinding activityBinding;
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<ActivityAware> activityAware = new ArrayList<>();

    public FlutterEngine(Context context, ActivityPluginBinding activityBinding) {
        this.context = context;
        this.activityBinding = activityBinding;
    }

    public DartExecutor getDartExecutor() {
        return new DartExecutor();
    }

    public Plugins getPlugins() {
        return new Plugins();
    }

    /** The activity is gone; the engine and its plugins stay. */
    public void detachFromActivity() {
        for (ActivityAware plugin : this.activityAware) {
            plugin.onDetachedFromActivity();
        }
    }

    public final class DartExecutor {
        public BinaryMessenger getBinaryMessenger() {
            return FlutterEngine.this.messenger;
        }
    }

    public final class Plugins {
        public void add(FlutterPlugin plugin) {
            // Flutter skips a plugin whose class is already registered; this stub attaches a
            // duplicate again.
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(FlutterEngine.this.context, FlutterEngine.this.messenger));
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(FlutterEngine.this.activityBinding);
                FlutterEngine.this.activityAware.add((ActivityAware) plugin);
            }
        }
    }
}
